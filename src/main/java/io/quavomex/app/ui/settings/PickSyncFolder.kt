/*
 * Stores a folder picked for document sync: it keeps read and write access to the folder across
 * restarts, reconfigures automatic sync, saves the folder with sync off and a status message, and
 * clears the shown conflicts. Any other failure is saved as the status instead.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import io.quavomex.app.util.AutomaticSync
import io.quavomex.app.util.DocumentSync
import io.quavomex.app.util.KEY_SYNC_ENABLED
import io.quavomex.app.util.KEY_SYNC_STATUS
import io.quavomex.app.util.KEY_SYNC_TREE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pickSyncFolder(
    context: Context,
    uri: Uri,
    conflicts: MutableState<List<DocumentSync.Conflict>>,
    busy: MutableState<Boolean>,
) {
    try {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        AutomaticSync.configure(context, false, true)
        context.settingsStore.edit {
            it[KEY_SYNC_TREE] = uri.toString()
            it[KEY_SYNC_ENABLED] = "no"
            it[KEY_SYNC_STATUS] =
                "Folder selected. Automatic sync is off. Use Sync now to exchange documents."
        }
        conflicts.value = emptyList()
    } catch (cause: Exception) {
        // Cancellation is rethrown rather than saved as a folder failure, so the coroutine still
        // stops.
        if (cause is CancellationException) throw cause
        context.settingsStore.edit { it[KEY_SYNC_STATUS] = OperationStatus.folderFailure(cause) }
    } finally {
        // Runs on success, failure and cancellation, so the caller's busy flag is always reset.
        busy.value = false
    }
}
