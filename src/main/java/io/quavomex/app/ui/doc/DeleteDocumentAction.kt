/*
 * Deletes one document through the repository, then closes the delete confirmation and pops the
 * current screen. Any failure other than cancellation is passed to the error callback as a label,
 * and the busy callback is reset to false on every exit.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import androidx.navigation.NavController
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun deleteDocumentAction(
    repo: LibraryRepo,
    doc: DocumentEntity,
    nav: NavController,
    context: Context,
    confirmDelete: (Boolean) -> Unit,
    deleteError: (String?) -> Unit,
    deleteBusy: (Boolean) -> Unit,
) {
    try {
        repo.deleteDocument(doc)
        // Runs only after the deletion returns, so a failed delete keeps the dialog open and the
        // user on this screen.
        confirmDelete(false)
        nav.popBackStack()
    } catch (error: Exception) {
        // Coroutine cancellation must propagate instead of being shown as an error.
        if (error is CancellationException) throw error
        deleteError(UiLabels.failure(context, error))
    } finally {
        // Also runs when cancellation is rethrown.
        deleteBusy(false)
    }
}
