/*
 * Exports one document into a backup ZIP and reduces it to a SHA-256 hex string built only from
 * manifest fields and entry content bytes. capture runs the export and then fingerprint on the IO
 * dispatcher. fingerprint first checks the archive: entry count, unique names, manifest size, app
 * and version, and exactly one document. It then feeds each field through a length-prefixed text
 * helper. Image and PDF entries are hashed on their own, and only their hex digest enters the
 * outer hash.
 */
package io.quavomex.app.util

import io.quavomex.app.data.repo.LibraryRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.ZipFile

/** Deterministic, filesystem-metadata-free snapshot of one logical synced document. */
internal object SyncSnapshot {
    private const val MAX_MANIFEST_BYTES = 4L * 1024 * 1024
    private const val MAX_EXPANDED_BYTES = 200L * 1024 * 1024
    private const val MAX_ZIP_ENTRIES = 10_001

    /**
     * The export must finish writing out before fingerprint opens it, which the sequential order
     * inside withContext ensures.
     */
    suspend fun capture(repo: LibraryRepo, documentId: Long, out: File): String =
        withContext(Dispatchers.IO) {
            Backup.exportZip(repo, out, setOf(documentId))
            fingerprint(out)
        }

    fun fingerprint(file: File): String = ZipFile(file).use { zip ->
        if (zip.size() > MAX_ZIP_ENTRIES) throw IllegalArgumentException("Too many snapshot files")
        val entries = zip.entries().toList()
        val entryPaths = entries.map { it.name }
        // getEntry resolves one entry per name, so duplicate names would make it unclear which
        // bytes get hashed.
        require(entryPaths.distinct().size == entries.size) { "Duplicate snapshot files" }

        val manifestEntry = zip.getEntry("manifest.json")
            ?: error("Missing snapshot manifest")
        val manifest = JSONObject(
            zip.getInputStream(manifestEntry).use { it.readLimited(MAX_MANIFEST_BYTES) }.decodeToString()
        )
        require(manifest.getString("app") == "quavomex" && manifest.getInt("backupVersion") == 2) {
            "Unsupported sync snapshot"
        }
        val docs = manifest.getJSONArray("documents")
        require(docs.length() == 1) { "Sync snapshot must contain exactly one document" }

        val digest = MessageDigest.getInstance("SHA-256")
        var expanded = 0L
        // Writes a 4-byte big-endian length, then the UTF-8 bytes. "ab" feeds 00 00 00 02 61 62,
        // so ("a","bc") and ("ab","c") hash differently.
        fun text(value: String) {
            val b = value.encodeToByteArray()
            digest.update(ByteBuffer.allocate(4).putInt(b.size).array())
            digest.update(b)
        }
        fun blob(path: String) {
            // Rejects absolute paths and ".." segments taken from the manifest.
            require(!path.startsWith('/') && ".." !in path.split('/')) { "Unsafe snapshot path" }
            val entry = zip.getEntry(path) ?: error("Missing snapshot content")
            val sha = MessageDigest.getInstance("SHA-256")
            zip.getInputStream(entry).use { input ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // expanded is shared by every blob call, so the cap limits total decompressed
                    // bytes across all pages and the PDF, not per entry.
                    expanded += n
                    if (expanded > MAX_EXPANDED_BYTES) throw IllegalArgumentException("Snapshot exceeds expanded limit")
                    sha.update(buf, 0, n)
                }
            }
            // Content bytes are the identity.  ZIP times/names/compression are not included.
            text(sha.digest().joinToString("") { "%02x".format(it) })
        }

        text("quavomex-document-v1")
        val doc = docs.getJSONObject(0)
        val name = doc.getString("name")
        require(name.isNotBlank()) { "Document has no name" }
        text(name)
        text(doc.getLong("createdAt").toString())
        text(doc.getLong("updatedAt").toString())
        text(doc.getBoolean("marked").toString())
        text(if (doc.isNull("folder")) "" else doc.getString("folder"))
        val tags = doc.getJSONArray("tags")
        // Sorting makes the result independent of tag order in the manifest.
        val sortedTags = (0 until tags.length()).map(tags::getString).sorted()
        // The count fixes where the tags end and the page data begins.
        text(sortedTags.size.toString())
        sortedTags.forEach(::text)

        val pages = doc.getJSONArray("pages")
        text(pages.length().toString())
        for (i in 0 until pages.length()) {
            val page = pages.getJSONObject(i)
            text(page.getString("filter"))
            text(page.getInt("rotation").toString())
            // The "text:" prefix keeps a null OCR value distinct from any string, including the
            // literal "null".
            text(if (page.isNull("ocrText")) "null" else "text:${page.getString("ocrText")}")
            text(page.getString("ocrScript"))
            blob(page.getString("image"))
        }
        // The markers separate a missing PDF from a present one.
        if (doc.isNull("pdf")) text("no-pdf") else { text("pdf"); blob(doc.getString("pdf")) }
        // 32 digest bytes become 64 lowercase hex characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun InputStream.readLimited(limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val n = read(buf); if (n < 0) break
            // The check runs before the write, so the buffer never exceeds the limit, and a
            // manifest of exactly the limit is accepted.
            require(out.size().toLong() + n <= limit) { "Snapshot metadata exceeds limit" }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
