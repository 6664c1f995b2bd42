/*
 * Copies a prepared backup file into a user-chosen document on the IO dispatcher, then reports the
 * outcome through the status callback. In every outcome, the source file is deleted, preparedPath
 * is cleared to null and busy is set to false.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
    context: Context,
    source: File,
    uri: Uri,
    status: (String) -> Unit,
    preparedPath: (String?) -> Unit,
    busy: (Boolean) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates an existing document, so a shorter backup leaves none of the old
            // bytes at the end.
            val targetStream = context.contentResolver.openOutputStream(uri, "wt")
                ?: throw IllegalStateException("Destination is unavailable")
            targetStream.use { target ->
                source.inputStream().use { input ->
                    // Copy in chunks so a cancelled save stops between writes.
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        target.write(buffer, 0, count)
                    }
                }
            }
        }
        status("Backup saved. Restore this ZIP from the same provider on another device.")
    } catch (failure: Exception) {
        // Cancellation is rethrown rather than shown as a failed backup, so the caller's cancel
        // still propagates.
        if (failure is CancellationException) throw failure
        status(UiLabels.format(context, "Backup failed: %1\$s", UiLabels.failure(context, failure)))
    } finally {
        // This cleanup runs after success, failure and cancellation alike.
        source.delete()
        preparedPath(null)
        busy(false)
    }
}
