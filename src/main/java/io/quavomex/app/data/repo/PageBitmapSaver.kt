/*
 * Writes the edited bitmap to a new JPEG beside the page's current image, then points the page
 * record at it inside a database transaction and deletes the old file. On any exception the new
 * file is removed and the error rethrown, so the old image stays in use.
 */
package io.quavomex.app.data.repo

import android.graphics.Bitmap
import androidx.room.withTransaction
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.pdf.PdfTool
import java.io.File
import java.io.FileOutputStream

class PageBitmapSaver(
    private val page: PageEntity,
    private val repo: LibraryRepo,
    private val bitmap: Bitmap,
) {
    suspend fun save(): Boolean {
        val old = File(page.imagePath)
        // The timestamped name keeps the new file apart from the old one, which must survive until
        // the record switches.
        val next = File(old.parentFile, "edit_${System.nanoTime()}.jpg")
        try {
            FileOutputStream(next).use { output ->
                require(bitmap.compress(Bitmap.CompressFormat.JPEG, PdfTool.Quality.MAX.jpeg, output)) { "Cannot save page" }
            }
            repo.database.withTransaction {
                val current = checkNotNull(repo.dao.pageNow(page.id)) { "Page was deleted" }
                // Rejects the save if another edit changed the page after it was loaded; throwing
                // here rolls the transaction back.
                require(
                    current.imagePath == page.imagePath &&
                        current.filter == page.filter &&
                        current.rotation == page.rotation,
                ) { "Page changed. Reopen it before editing." }
                // The new image replaces the old one, so filter, rotation and derived data are reset.
                repo.dao.updatePage(
                    current.copy(
                        imagePath = next.path,
                        filter = "original",
                        rotation = 0,
                        ocrText = null,
                    ),
                )
            }
            // The record already points at the new file, so false only means the old file remains.
            return old.delete()
        } catch (e: Exception) {
            next.delete()
            throw e
        }
    }
}
