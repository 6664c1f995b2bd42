package io.quavomex.app.ui.library

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import io.quavomex.app.data.db.FolderEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException

/*
 * The folder and tag changes in the form OrganizeScreen calls them: each runs the repository's
 * change and hands a failure on to onError as a displayed message, as deleteFolderAndReport does.
 */

private suspend fun reported(context: Context, onError: (String) -> Unit, change: suspend () -> Unit) {
    try {
        change()
    } catch (throwable: Exception) {
        if (throwable is CancellationException) throw throwable
        onError(UiLabels.failure(context, throwable))
    }
}

internal suspend fun LibraryRepo.createFolder(name: String, context: Context, onError: (String) -> Unit) =
    reported(context, onError) { createFolder(name) }

internal suspend fun LibraryRepo.renameFolder(folder: FolderEntity, name: String, context: Context, onError: (String) -> Unit) =
    reported(context, onError) { renameFolder(folder, name) }

internal suspend fun LibraryRepo.deleteFolder(folder: FolderEntity, context: Context, onError: (String) -> Unit) {
    val error = mutableStateOf<String?>(null)
    deleteFolderAndReport(this, folder, context, error)
    error.value?.let(onError)
}

internal suspend fun LibraryRepo.addTag(docId: Long, name: String, context: Context, onError: (String) -> Unit) =
    reported(context, onError) { addTag(docId, name) }

/** The tag is the document's tag of that name. */
internal suspend fun LibraryRepo.renameTag(docId: Long, oldName: String, name: String, context: Context, onError: (String) -> Unit) =
    reported(context, onError) { renameTag(tagsNow(docId).firstOrNull { it.name == oldName } ?: error("Tag was removed"), name) }

internal suspend fun LibraryRepo.removeTag(docId: Long, name: String, context: Context, onError: (String) -> Unit) =
    reported(context, onError) { tagsNow(docId).filter { it.name == name }.forEach { removeTag(it) } }
