/*
 * Backup writes library documents into a zip holding page images, optional PDFs and a JSON
 * manifest, and restores such zips as new documents. Export walks each document, writes its files
 * as entries, records their entry names and metadata in the manifest, and writes the manifest as
 * the last entry. Restore works in three phases: it extracts entries to numbered scratch files
 * under size and count limits, validates the manifest and every file it references, then creates
 * documents inside one repository transaction. Created ids are collected so that their page
 * directories can be removed on failure, and the scratch directory is deleted in every case.
 */
package io.quavomex.app.util

import android.graphics.BitmapFactory
import android.net.Uri
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ocr.OcrTool
import io.quavomex.app.pdf.Filters
import java.io.File
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Backup {

    /** Zip the library, or only the given documents: page images, PDFs, and a JSON manifest. */
    suspend fun exportZip(repo: LibraryRepo, out: File, documentIds: Set<Long>? = null) = withContext(Dispatchers.IO) {
        // A null set exports every document; an empty set exports none but still writes a
        // manifest.
        val docs = repo.documentsNow().filter { documentIds == null || it.id in documentIds }
        val folders = repo.foldersNow()
        val manifest = JSONObject()
        val arr = JSONArray()
        ZipOutputStream(out.outputStream()).use { zos ->
            for (doc in docs) {
                currentCoroutineContext().ensureActive()
                val obj = JSONObject()
                obj.put("name", doc.name)
                obj.put("marked", doc.marked)
                // The folder is stored by name, and restore matches it by name. If no folder has
                // doc.folderId, putting null leaves the key out, and restore's isNull check reads
                // that as no folder.
                obj.put("folder", folders.firstOrNull { it.id == doc.folderId }?.name)
                val tags = JSONArray(); repo.tagsNow(doc.id).forEach { tags.put(it.name) }
                obj.put("tags", tags)
                obj.put("createdAt", doc.createdAt)
                obj.put("updatedAt", doc.updatedAt)
                val pages = JSONArray()
                repo.pagesNow(doc.id).forEachIndexed { i, p ->
                    currentCoroutineContext().ensureActive()
                    // Entry names come from the document id and page index, so document 7, page 2
                    // becomes pages/7_2.jpg. These names are unique, so restore's duplicate check
                    // passes.
                    val entry = "pages/${doc.id}_${i}.jpg"
                    zos.putNextEntry(ZipEntry(entry))
                    // The whole image is read into memory before it is written.
                    zos.write(File(p.imagePath).readBytes())
                    zos.closeEntry()
                    pages.put(JSONObject().apply {
                        put("image", entry)
                        put("filter", p.filter)
                        put("rotation", p.rotation)
                        // A null ocrText leaves the key out, and restore turns the missing key
                        // back into null.
                        if (p.ocrText != null) put("ocrText", p.ocrText)
                        put("ocrScript", p.ocrScript)
                    })
                }
                obj.put("pages", pages)
                doc.pdfPath?.let { pdf ->
                    val pdfFile = File(pdf)
                    // A recorded PDF path whose file is gone is skipped, so the manifest gets no
                    // "pdf" key.
                    if (pdfFile.exists()) {
                        currentCoroutineContext().ensureActive()
                        val entry = "pdf/${doc.id}.pdf"
                        zos.putNextEntry(ZipEntry(entry)); zos.write(pdfFile.readBytes()); zos.closeEntry()
                        obj.put("pdf", entry)
                    }
                }
                arr.put(obj)
            }
            currentCoroutineContext().ensureActive()
            // Version 2 stores each page as an object; restore also accepts version 1, where pages
            // are plain entry-name strings.
            manifest.put("app", "quavomex"); manifest.put("backupVersion", 2); manifest.put("documents", arr)
            zos.putNextEntry(ZipEntry("manifest.json")); zos.write(manifest.toString(2).toByteArray()); zos.closeEntry()
        }
    }

    /** Restore a backup zip, importing as new documents. Returns count imported. */
    suspend fun restoreZip(
        repo: LibraryRepo,
        input: File,
        scratch: File,
    ): Int = restoreDocuments(repo, input, scratch).size

    /** Restore a backup and return the identifiers of documents created by this import. */
    suspend fun restoreDocuments(
        repo: LibraryRepo,
        input: File,
        scratch: File,
    ): List<Long> = withContext(Dispatchers.IO) {
        // Extracted entries live here only until the finally block deletes the directory.
        scratch.mkdirs()
        val entries = mutableMapOf<String, File>()
        var totalBytes = 0L
        var logicalBytes = 0L
        val created = mutableListOf<Long>()

        fun rejectIf(condition: Boolean, message: String) {
            if (condition) throw IllegalArgumentException(message)
        }

        fun rejectUnsafe(name: String) {
            // Rejects absolute names and any ".." segment, so "a/../b.jpg" fails the whole
            // restore.
            rejectIf(name.startsWith("/") || name.split('/').any { it == ".." }, "Unsafe backup entry")
        }

        // Sums the sizes of all files the manifest refers to, limited to 200 MB.
        fun requireFileReference(file: File) {
            // Counts references rather than distinct files, so an entry named by two pages adds
            // its size twice.
            logicalBytes += file.length()
            rejectIf(logicalBytes > 209_715_200L, "Backup references exceed 200 MB restore limit")
        }

        try {
            ZipFile(input).use { zipFile ->
                val source = Collections.list(zipFile.entries())
                rejectIf(source.size > 10_001, "Backup has too many entries")
                // Entries are keyed by name, so a duplicate would otherwise silently replace an
                // earlier file.
                rejectIf(source.map { it.name }.distinct().size != source.size, "Duplicate backup entries")
                source.filterNot { it.isDirectory }.forEachIndexed { index, entry ->
                    rejectUnsafe(entry.name)
                    // Scratch files are named by their position among non-directory entries, so
                    // zip names never become file paths.
                    val output = File(scratch, "entry_$index")
                    zipFile.getInputStream(entry).use { input ->
                        output.outputStream().use { file ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The limit is checked against bytes actually read across all
                                // entries, not against declared sizes. 209,715,200 is 200 × 1024 ×
                                // 1024, and extraction stops on the read that crosses it.
                                totalBytes += read
                                rejectIf(totalBytes > 209_715_200L, "Backup exceeds 200 MB restore limit")
                                file.write(buffer, 0, read)
                            }
                        }
                    }
                    entries[entry.name] = output
                }
            }

            // The manifest must be a top-level entry named exactly manifest.json.
            val manifestFile = entries["manifest.json"] ?: error("Missing backup manifest")
            // 4,194,304 bytes is 4 × 1024 × 1024.
            rejectIf(manifestFile.length() > 4_194_304L, "Manifest is too large")
            val manifest = JSONObject(manifestFile.readText())
            // A missing key yields "" or 0, which fails the check.
            if (manifest.optString("app") != "quavomex" || manifest.optInt("backupVersion") !in 1..2) {
                throw IllegalArgumentException("Unsupported backup format")
            }
            val version = manifest.optInt("backupVersion")
            val docs = manifest.getJSONArray("documents")
            rejectIf(docs.length() > 1000, "Backup has too many documents")

            var totalPages = 0L
            for (index in 0 until docs.length()) {
                currentCoroutineContext().ensureActive()
                val document = docs.getJSONObject(index)
                rejectIf(document.getString("name").isBlank(), "Document has no name")
                val documentPages = document.getJSONArray("pages")
                rejectIf(
                    documentPages.length() > 1000,
                    "Backup document exceeds 1000 pages",
                )
                totalPages += documentPages.length()
                rejectIf(totalPages > 10_000L, "Backup exceeds 10000 pages")
                for (pageIndex in 0 until documentPages.length()) {
                    currentCoroutineContext().ensureActive()
                    // Version 1 pages are strings, so page stays null and the metadata checks
                    // below are skipped.
                    val page = if (version == 2) documentPages.getJSONObject(pageIndex) else null
                    val imageName = page?.getString("image") ?: documentPages.getString(pageIndex)
                    val image = entries[imageName] ?: error("Missing page image")
                    requireFileReference(image)
                    if (page != null) {
                        // Filter, rotation and OCR script are checked here, before the
                        // transaction, so bad values fail before anything is written.
                        rejectIf(page.getString("filter") !in Filters.ALL, "Invalid page filter")
                        rejectIf(page.getInt("rotation") !in setOf(0, 90, 180, 270), "Invalid page rotation")
                        rejectIf(page.getString("ocrScript") !in OcrTool.scripts, "Invalid OCR script")
                    }
                    // Decoding bounds only reads the image header without allocating pixels. A
                    // file that cannot be decoded leaves outWidth non-positive and is rejected.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(image.path, bounds)
                    // Multiplying as Long avoids Int overflow; for example, 10000 × 10001 exceeds
                    // 100,000,000 and is rejected.
                    rejectIf(bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 100_000_000L, "Invalid page image")
                }
                if (!document.isNull("pdf")) {
                    val pdf = entries[document.getString("pdf")] ?: error("Missing PDF")
                    requireFileReference(pdf)
                    val header = ByteArray(5)
                    // The first five bytes must read "%PDF-"; a file shorter than five bytes fails
                    // the read count.
                    pdf.inputStream().use { stream -> rejectIf(stream.read(header) != 5 || String(header, Charsets.US_ASCII) != "%PDF-", "Invalid PDF") }
                }
            }

            // Validation above finished before this block, so the writes run in one transaction
            // over data that has already passed every check.
            repo.transaction {
                // Existing folders are mapped by name, and newly created ones are added, so
                // documents sharing a new folder name reuse one folder.
                val folders = repo.foldersNow().associate { it.name to it.id }.toMutableMap()
                for (index in 0 until docs.length()) {
                    currentCoroutineContext().ensureActive()
                    val obj = docs.getJSONObject(index)
                    val id = repo.createDocument(obj.getString("name"))
                    // The id is recorded at once so the catch block can clean up even if a later
                    // step of this document fails.
                    created += id
                    val pages = obj.getJSONArray("pages")
                    for (pageIndex in 0 until pages.length()) {
                        currentCoroutineContext().ensureActive()
                        val pageInfo = if (version == 2) pages.getJSONObject(pageIndex) else null
                        val imageName = pageInfo?.getString("image") ?: pages.getString(pageIndex)
                        val source = Uri.fromFile(entries.getValue(imageName))
                        repo.addPage(id, source)
                        pageInfo?.let {
                            // The metadata goes to the last page of the document as it reads right
                            // after addPage.
                            repo.restorePageMetadata(
                                repo.pagesNow(id).last(),
                                it.getString("filter"), it.getInt("rotation"),
                                if (it.isNull("ocrText")) null else it.getString("ocrText"), it.getString("ocrScript"),
                            )
                        }
                    }
                    // The document entity is fetched here because setMarked takes an entity rather
                    // than an id.
                    val restored = repo.documentsNow().first { it.id == id }
                    if (obj.optBoolean("marked")) repo.setMarked(restored, true)
                    if (!obj.isNull("folder")) {
                        val name = obj.getString("folder")
                        val folderId = folders[name] ?: repo.createFolder(name).also { folders[name] = it }
                        // The entity is fetched again after setMarked before moving it.
                        repo.moveToFolder(repo.documentsNow().first { it.id == id }, folderId)
                    }
                    val tags = obj.optJSONArray("tags") ?: JSONArray()
                    for (tagIndex in 0 until tags.length()) repo.addTag(id, tags.getString(tagIndex))
                    // Timestamps missing from the manifest fall back to the current time.
                    val createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                    val updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
                    // The PDF entry name is resolved to its extracted scratch file, or null when
                    // the manifest has none.
                    repo.restoreDocumentMetadata(id, createdAt, updatedAt, obj.takeIf { !it.isNull("pdf") }?.getString("pdf")?.let(entries::getValue))
                }
            }
        } catch (error: Exception) {
            // Any failure, including cancellation, removes the page directories of documents
            // created so far and then rethrows.
            created.forEach { repo.removePageDirectory(it) }
            throw error
        } finally {
            // Scratch files are deleted on both success and failure.
            scratch.deleteRecursively()
        }
        // Ids come back in manifest order.
        created.toList()
    }
}
