package io.quavomex.app.ui.settings

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.util.Backup
import java.io.File
import java.util.concurrent.CancellationException

/** Writes the library ZIP to the cache, then asks the system where to save it. */
internal suspend fun prepareBackup(
    context: Context,
    repo: LibraryRepo,
    createBackup: ActivityResultLauncher<String>,
    preparedPath: (String?) -> Unit,
    status: (String) -> Unit,
    busy: (Boolean) -> Unit,
) {
    val file = File(context.cacheDir, "backup_${System.nanoTime()}.zip")
    try {
        Backup.exportZip(repo, file)
        preparedPath(file.path)
        createBackup.launch("quavomex_backup_${System.currentTimeMillis()}.zip")
    } catch (failure: Exception) {
        file.delete()
        preparedPath(null)
        if (failure is CancellationException) throw failure
        status(UiLabels.format(context, "Backup failed: %1\$s", UiLabels.failure(context, failure)))
    } finally {
        // The prepared path keeps the buttons disabled while the picker is open; a cancelled
        // picker clears only the path.
        busy(false)
    }
}
