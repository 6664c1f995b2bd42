/*
 * Builds a settings-store edit that records why sync stopped as the status.
 */
package io.quavomex.app.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import io.quavomex.app.util.KEY_SYNC_STATUS

private fun syncStoppedEdit(cause: Exception): suspend (MutablePreferences) -> Unit =
    { it[KEY_SYNC_STATUS] = OperationStatus.syncStopped(cause) }
