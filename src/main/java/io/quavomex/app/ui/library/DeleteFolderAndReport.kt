/*
 * Deletes a folder via the repository and reports the result through a Compose state: null on
 * success, else a label for the caught exception.
 */
package io.quavomex.app.ui.library

import android.content.Context
import androidx.compose.runtime.MutableState
import io.quavomex.app.data.db.FolderEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException

internal suspend fun deleteFolderAndReport(
    repo: LibraryRepo,
    folder: FolderEntity,
    context: Context,
    error: MutableState<String?>,
) {
    try {
        repo.deleteFolder(folder)
        // Clears any message left by an earlier failed attempt.
        error.value = null
    } catch (throwable: Exception) {
        // Cancellation must propagate instead of being reported as an error
        if (throwable is CancellationException) throw throwable
        error.value = UiLabels.failure(context, throwable)
    }
}
