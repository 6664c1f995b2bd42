/*
 * Saves the chosen backup folder only after taking lasting read and write access to it. If taking
 * that access fails, a folder-permission failure status is saved instead.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.datastore.preferences.core.edit
import io.quavomex.app.util.KEY_BACKUP_STATUS
import io.quavomex.app.util.KEY_BACKUP_TREE

internal suspend fun persistBackupTree(context: Context, uri: Uri) {
    try {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // This runs only after the grant call returns without throwing.
        context.settingsStore.edit { it[KEY_BACKUP_TREE] = uri.toString() }
    } catch (failure: Exception) {
        context.settingsStore.edit { it[KEY_BACKUP_STATUS] = OperationStatus.folderPermissionFailure(failure) }
    }
}
