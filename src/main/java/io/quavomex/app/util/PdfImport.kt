/*
 * Imports a PDF as a new library document, rendering each page to a JPEG and adding it through the
 * repository inside one transaction. All pages reuse one scratch file, deleted after each addPage,
 * and the scratch folder is removed at the end. On failure the new document's page files are
 * removed and the error is rethrown.
 */
package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object PdfImport {
    suspend fun document(context: Context, repo: LibraryRepo, file: File, password: String = ""): Long =
        withContext(Dispatchers.IO) {
            // Each call gets its own folder, named by nanoTime, so the fixed name page.jpg stays
            // apart between imports.
            val scratch = File(context.cacheDir, "import_${System.nanoTime()}").also { it.mkdirs() }
            // Set as soon as the row exists, so the catch block knows which page directory to
            // remove.
            var documentId: Long? = null
            try {
                PdfLimits.check(file)
                PDDocument.load(file, password, PdfLimits.memory(context.cacheDir)).use { pdf ->
                    require(pdf.numberOfPages in 1..1000) { "PDF must have 1 to 1000 pages" }
                    repo.transaction {
                        val id = repo.createDocument(file.nameWithoutExtension).also { documentId = it }
                        val renderer = PDFRenderer(pdf)
                        renderer.isSubsamplingAllowed = true
                        for (index in 0 until pdf.numberOfPages) {
                            currentCoroutineContext().ensureActive()
                            val box = pdf.getPage(index).cropBox
                            val dpi = PdfLimits.dpi(box.width, box.height)
                            val bitmap = renderer.renderImageWithDPI(index, dpi)
                            val jpeg = File(scratch, "page.jpg")
                            try {
                                jpeg.outputStream().use { output ->
                                    require(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) { "Cannot import page" }
                                }
                            } finally {
                                // Freed right after encoding, so this page's bitmap is gone before
                                // the next page renders.
                                bitmap.recycle()
                            }
                            repo.addPage(id, Uri.fromFile(jpeg))
                            jpeg.delete()
                        }
                        // Reads the new row back to hand its creation and update times to
                        // restoreDocumentMetadata; first throws if no row matches.
                        val created = repo.documentsNow().first { it.id == id }
                        repo.restoreDocumentMetadata(id, created.createdAt, created.updatedAt, file)
                        id
                    }
                }
            } catch (error: Exception) {
                // Page files of a partly imported document are not covered by the transaction.
                documentId?.let { repo.removePageDirectory(it) }
                throw error
            } finally {
                scratch.deleteRecursively()
            }
        }
}
