/*
 * Saves an automatic backup into the document tree given as a Uri string and records the outcome
 * in settingsStore: the returned backup name on success, or the failure status otherwise. busy is
 * always reset, and a cancellation is rethrown without recording anything.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import io.quavomex.app.util.AutomaticBackup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SaveBackupAction(
    private val context: Context,
    private val tree: String,
    private val busy: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val backupName = AutomaticBackup.save(context, Uri.parse(tree))
            context.settingsStore.edit(BackupSuccessEdit(backupName))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            context.settingsStore.edit(RecordBackupFailure(error))
        } finally {
            busy(false)
        }
    }
}
