/*
 * Edit block that stores the failure status derived from the caught exception under the backup
 * status key, replacing any earlier status.
 */
package io.quavomex.app.ui.settings

import io.quavomex.app.util.KEY_BACKUP_STATUS

internal class RecordBackupFailure(
    private val e: Exception
) : suspend (androidx.datastore.preferences.core.MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: androidx.datastore.preferences.core.MutablePreferences) {
        preferences[KEY_BACKUP_STATUS] = OperationStatus.backupFailure(e)
    }
}
