/*
 * Builds a preview of a remote sync revision by downloading its archive into a throwaway cache
 * folder, then reading the manifest entry of the first document and its first page. The page image
 * is decoded, rotated and filtered into one bitmap, which is the only result that outlives the
 * call.
 */
package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import io.quavomex.app.pdf.Filters
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

internal suspend fun loadSyncPreview(context: Context, transport: SyncTransport, syncId: String, revision: String): DocumentSync.Preview {
    // The finally block deletes this folder even when discovery, download or parsing fails.
    val work = File(context.cacheDir, "sync_preview_${System.nanoTime()}").apply { mkdirs() }; try {
        val remote = SyncExchange.discover(transport).firstOrNull { it.revision.documentId == syncId && it.revision.revision == revision } ?: error("This revision is no longer available. Sync again.")
        val zip = SyncExchange.fetch(transport, remote, File(work, "preview.zip"))
        ZipFile(zip).use { archive ->
            val manifest = JSONObject(archive.getInputStream(archive.getEntry("manifest.json")).bufferedReader().use { it.readText() })
            val doc = manifest.getJSONArray("documents").getJSONObject(0); val pages = doc.getJSONArray("pages")
            val first = if (pages.length() > 0) pages.getJSONObject(0) else null
            val name = doc.getString("name"); val updatedAt = doc.getLong("updatedAt")
            // optString turns a JSON null into the text "null", so that case becomes empty; the
            // text is capped at 1,000 characters.
            val text = first?.optString("ocrText")?.takeIf { it != "null" }.orEmpty().take(1_000)
            val bitmap = first?.let { page ->
                val image = File(work, "page.jpg")
                archive.getInputStream(archive.getEntry(page.getString("image"))).use { input -> image.outputStream().use { input.copyTo(it) } }
                // Intermediate bitmaps are recycled; only the final filtered one is kept
                val allocated = mutableSetOf<Bitmap>()
                try {
                    var current = ImageDecode.read(context, Uri.fromFile(image), 600)
                    allocated += current
                    page.getInt("rotation").takeIf { it != 0 }?.let { degrees -> current = Bitmap.createBitmap(current, 0, 0, current.width, current.height, Matrix().apply { postRotate(degrees.toFloat()) }, true); allocated += current }
                    // Adding and then removing the result keeps it out of the recycle set, even
                    // when Filters.apply returns its input unchanged.
                    current = Filters.apply(current, page.getString("filter")); allocated += current; allocated -= current; current
                } finally { allocated.forEach { if (!it.isRecycled) it.recycle() } }
            }
            // With no pages, text is empty and bitmap is null.
            return DocumentSync.Preview(name, pages.length(), updatedAt, text, bitmap)
        }
    } finally { work.deleteRecursively() }
}
