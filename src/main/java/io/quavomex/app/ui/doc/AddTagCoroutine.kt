/*
 * Adds selectedName as a tag to document docId through the repo, then closes the add-tag UI or
 * reports a failure label.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException

internal class AddTagCoroutine(
    val repo: LibraryRepo,
    val docId: Long,
    val selectedName: String,
    val context: Context,
    val showAddTag: (Boolean) -> Unit,
    val tagError: (String?) -> Unit,
    val tagBusy: (Boolean) -> Unit,
) {
    suspend fun addTag() {
        try {
            repo.addTag(docId, selectedName)
            showAddTag(false)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine stops instead of showing an error.
            if (e is CancellationException) throw e
            tagError(UiLabels.failure(context, e))
        } finally {
            // Clears busy on success, failure and cancellation alike.
            tagBusy(false)
        }
    }
}
