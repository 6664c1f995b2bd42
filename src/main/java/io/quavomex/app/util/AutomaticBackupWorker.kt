/*
 * Runs one automatic backup in the background. It reads the settings store and skips the run when
 * backups are off. Otherwise it saves into the stored document tree and writes the outcome as a
 * status string, recording any failure before choosing to retry or stop.
 */
package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.quavomex.app.ui.settings.OperationStatus
import io.quavomex.app.ui.settings.settingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class AutomaticBackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val settings = context.settingsStore.data.first()
        // Only the exact string "yes" enables backups; any other value, or none, ends the run as a
        // success with no status written.
        if (settings[KEY_BACKUP_ENABLED] != "yes") {
            return Result.success()
        }
        val tree = settings[KEY_BACKUP_TREE] ?: return Result.failure()
        return try {
            val file = AutomaticBackup.save(
                context,
                Uri.parse(tree)
            )
            context.settingsStore.edit { preferences ->
                preferences[KEY_BACKUP_STATUS] = OperationStatus.backupSaved(file)
            }
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so a cancelled job is not recorded as a failed backup.
            throw error
        } catch (error: Exception) {
            context.settingsStore.edit { preferences ->
                preferences[KEY_BACKUP_STATUS] = OperationStatus.backupFailure(error)
            }
            // Permission problems won't fix themselves; other errors get a couple of retries.
            if (error is SecurityException || runAttemptCount >= 2) {
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }
}
