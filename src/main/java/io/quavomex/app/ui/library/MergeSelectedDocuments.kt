/*
 * Merges the selected library documents into one PDF under the export directory and opens a share
 * chooser for it, clearing the selection only on success. Failures other than cancellation show a
 * toast, and the merging flag is reset on every exit path.
 */
package io.quavomex.app.ui.library

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.ExportStore
import io.quavomex.app.util.MergeDocuments
import java.io.File
import java.util.concurrent.CancellationException

suspend fun mergeSelectedDocuments(
    context: Context,
    repo: LibraryRepo,
    selection: MutableState<Set<Long>>,
    docs: State<List<DocumentEntity>>,
    merging: MutableState<Boolean>
) {
    try {
        val ids = selection.value.toSet()
        // Documents missing from the list drop out here, for example selected ids 4 and 7 with
        // only 4 still listed gives one match against two ids.
        val selectedDocs = docs.value.filter { it.id in ids }
        // Fail with a clear message rather than silently merging a smaller set
        // when a selected document no longer exists.
        require(selectedDocs.size == ids.size) {
            "A selected document was deleted. Select again."
        }
        // A nanoTime-named subfolder keeps each merge's output apart from earlier ones.
        val dir = File(ExportStore.directory(context), "merge_${System.nanoTime()}").apply { mkdirs() }
        val out = File(dir, "merged_${System.currentTimeMillis()}.pdf")
        MergeDocuments.export(context, repo, selectedDocs.map { it.id }, out)
        // The authority must match a FileProvider declared as the package name plus ".files", and
        // the read grant lets the receiving app open it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", out)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, UiLabels.text(context, "Share merged PDF"))
        )
        selection.value = emptySet()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of reporting a merge failure.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            UiLabels.format(context, "Merge failed: %1\$s", UiLabels.failure(context, e)),
            Toast.LENGTH_LONG
        ).show()
    } finally {
        // Runs after success, failure or cancellation alike.
        merging.value = false
    }
}
