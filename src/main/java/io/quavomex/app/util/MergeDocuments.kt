package io.quavomex.app.util

import android.content.Context
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.pdf.PdfTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Merges whole documents by rendering each one to a PDF part with [PdfTool] and then
 * concatenating the parts with [PdfTool.mergePdfs].
 *
 * Runs on [Dispatchers.IO].
 */
object MergeDocuments {

    /**
     * Exports the documents [ids] as one PDF at [out], in the given order, using the password
     * from [passwordStore] for the merged output. Throws [IllegalArgumentException] when no
     * documents or duplicate documents are chosen or when a document has no pages, and
     * [IllegalStateException] when a selected document no longer exists.
     */
    suspend fun export(
        context: Context,
        repo: LibraryRepo,
        ids: List<Long>,
        out: File,
        passwordStore: PdfPasswordStore = PdfPasswordStore.get(context),
    ) = withContext(Dispatchers.IO) {
        // Read the password once for the merged output.
        val password = passwordStore.read()
        // Duplicate ids are rejected, so each document appears at most once in the merged output.
        require(ids.isNotEmpty() && ids.distinct().size == ids.size) { "Choose documents to merge" }

        // The nanoTime suffix gives each export its own work folder, so parts from concurrent
        // exports never share a folder.
        val work = File(context.cacheDir, "merge_work_${System.nanoTime()}").apply { mkdirs() }
        try {
            // Resolve every selected id up front; a missing one means the selection is stale.
            val selected = repo.documentsNow().associateBy { it.id }
            val quality = PdfTool.savedQuality(context)
            val draft = ArrayList<File>(ids.size)
            ids.forEachIndexed { index, id ->
                coroutineContext.ensureActive()
                // An id missing from the snapshot means the selection is stale.
                val document = selected[id]
                    ?: throw IllegalStateException("A selected document was deleted. Select again.")
                val pages = repo.pagesNow(id)
                // This throws before the merge, so an empty document leaves out untouched.
                require(pages.isNotEmpty()) {
                    "A selected document has no pages: ${document.name}. Nothing was merged."
                }
                // The index in the file name keeps the parts in selection order. The parts stay
                // unencrypted, and only the merged output gets the password.
                draft += PdfTool.createPdf(context, pages, File(work, "part_$index.pdf"), quality, useSavedPassword = false)
            }
            // Merge the parts into the output file with the stored password.
            PdfTool.mergePdfs(draft, out, password)
        } finally {
            // Drop the intermediate parts whether the merge succeeded or failed.
            work.deleteRecursively()
        }
    }
}
