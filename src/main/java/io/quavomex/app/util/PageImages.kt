/*
 * Exports a document's pages as a ZIP of JPEGs, with entries named by 1-based page position. Each
 * page is decoded, rotated, filtered and encoded straight into a pending archive, which replaces
 * the target only when complete.
 */
package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.pdf.Filters
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object PageImages {
    suspend fun zip(context: Context, pages: List<PageEntity>, out: File): File = withContext(Dispatchers.IO) {
        require(pages.isNotEmpty()) { "Document has no pages" }
        // The archive is written beside the target and only renamed into place once complete.
        val pending = File(out.parentFile, "${out.name}.pending")
        try {
            ZipOutputStream(FileOutputStream(pending).buffered()).use { zip ->
                pages.forEachIndexed { index, page ->
                    currentCoroutineContext().ensureActive()
                    // Every bitmap made for this page goes in this set, so the finally block frees
                    // each one even when encoding throws; a set holds a reused bitmap only once.
                    val owned = mutableSetOf<Bitmap>()
                    try {
                        val source = ImageDecode.read(context, Uri.fromFile(File(page.imagePath)), 3400)
                        owned += source
                        // A 90-degree turn of a 2000x3000 source yields 3000x2000, while rotation
                        // 0 reuses the source without a copy.
                        val rotated = if (page.rotation != 0) {
                            Matrix().apply { postRotate(page.rotation.toFloat()) }.let {
                                Bitmap.createBitmap(source, 0, 0, source.width, source.height, it, true)
                            }.also(owned::add)
                        } else source
                        val image = Filters.apply(rotated, page.filter).also(owned::add)
                        zip.putNextEntry(ZipEntry("page_${index + 1}.jpg"))
                        // The JPEG is written straight into the open zip entry at quality 92, and
                        // a false result aborts the whole export.
                        require(image.compress(Bitmap.CompressFormat.JPEG, 92, zip)) { "Cannot encode page ${index + 1}" }
                        zip.closeEntry()
                    } finally {
                        owned.filterNot(Bitmap::isRecycled).forEach(Bitmap::recycle)
                    }
                }
            }
            if (!pending.renameTo(out)) throw IllegalArgumentException("Cannot save image export")
            out
        } finally {
            // After a successful rename this finds nothing; after any failure it removes the
            // partial archive.
            pending.delete()
        }
    }
}
