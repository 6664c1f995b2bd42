package io.quavomex.app.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import io.quavomex.app.util.KEY_BACKUP_STATUS

/**
 * Passed to settingsStore.edit, where it overwrites any earlier backup status with the saved name.
 */
internal class BackupSuccessEdit(
    private val name: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[KEY_BACKUP_STATUS] = OperationStatus.backupSaved(name)
    }
}
