/*
 * Restores a backup picked by Uri. It first copies the file on the IO dispatcher into a cache zip
 * named with a timestamp, then Backup.restoreZip imports it into the repo using its own work
 * directory. The restored count or the error becomes the status message.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.net.Uri
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.util.Backup
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreBackup(
    private val context: Context,
    private val repo: LibraryRepo,
    private val uri: Uri,
    private val busy: (Boolean) -> Unit,
    private val status: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val input = File(context.cacheDir, "restore_${System.nanoTime()}.zip")
        val message = try {
            withContext(Dispatchers.IO) {
                CopyBackupFile(context, uri, input).invoke(this)
            }
            val workDirectory = File(context.cacheDir, "restore_work_${System.nanoTime()}")
            val restored = Backup.restoreZip(repo, input, workDirectory)
            UiLabels.format(context, "Restored %1\$d documents.", restored)
        } catch (error: Exception) {
            // Rethrown so that cancellation is not reported as a restore failure; the finally
            // block still deletes the copy and clears busy.
            if (error is CancellationException) throw error
            UiLabels.format(
                context,
                "Restore failed: %1\$s",
                UiLabels.failure(context, error)
            )
        } finally {
            input.delete()
            busy(false)
        }
        // Reached only after busy(false), and never when the restore was cancelled.
        status(message)
    }
}
