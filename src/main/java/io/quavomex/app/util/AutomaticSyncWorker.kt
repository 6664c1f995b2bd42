/*
 * Runs one background sync pass when settings enable it. It reads the chosen folder from the
 * settings store, syncs through a document-tree transport, and writes a summary status back to the
 * same store. Cancellation is rethrown so the work stops, while any other exception stores a
 * failure status first.
 */
package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.quavomex.app.ui.settings.OperationStatus
import io.quavomex.app.ui.settings.settingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class AutomaticSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val preferences = context.settingsStore.data.first()
        // Any value other than "yes", including no value, ends the run as a success without
        // syncing, so nothing is retried.
        if (preferences[KEY_SYNC_ENABLED] != "yes") return Result.success()
        // If sync is enabled but no folder is stored, the run fails outright instead of retrying.
        val treeUri = preferences[KEY_SYNC_TREE] ?: return Result.failure()
        return try {
            val transport = DocumentTreeSyncTransport(context, Uri.parse(treeUri))
            val report = DocumentSync.run(context, treeUri, transport)
            context.settingsStore.edit {
                // Only the number of conflicts is stored here, not the conflicts themselves.
                it[KEY_SYNC_STATUS] = OperationStatus.syncReport(
                    report.uploaded,
                    report.received,
                    report.conflicts.size,
                    report.localDeletions,
                )
            }
            Result.success()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            context.settingsStore.edit {
                it[KEY_SYNC_STATUS] = OperationStatus.syncFailure(cause)
            }
            // Security errors are not retried; other failures get a limited number of retries.
            if (cause is SecurityException || runAttemptCount >= 2) Result.failure() else Result.retry()
        }
    }
}
