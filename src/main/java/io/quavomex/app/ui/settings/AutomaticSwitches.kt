/*
 * Each setter stores its switch as "yes" or "no" and reconfigures the backup or sync work. It
 * passes the new value together with the other switch of its pair, which it reads from prefs. The
 * new value is passed straight on because prefs is the snapshot the caller took before the edit.
 * An unset Wi-Fi key counts as Wi-Fi only, and an unset enabled key counts as off.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import io.quavomex.app.util.AutomaticBackup
import io.quavomex.app.util.AutomaticSync
import io.quavomex.app.util.KEY_BACKUP_ENABLED
import io.quavomex.app.util.KEY_BACKUP_WIFI
import io.quavomex.app.util.KEY_SYNC_ENABLED
import io.quavomex.app.util.KEY_SYNC_WIFI

/** The switches store "yes"/"no" and schedule or cancel the daily work to match. */
internal suspend fun setBackupEnabled(context: Context, enabled: Boolean, prefs: Preferences) {
    context.settingsStore.edit { it[KEY_BACKUP_ENABLED] = if (enabled) "yes" else "no" }
    AutomaticBackup.configure(context, enabled, prefs[KEY_BACKUP_WIFI] != "no")
}

internal suspend fun setWifiOnly(context: Context, wifiOnly: Boolean, prefs: Preferences) {
    context.settingsStore.edit { it[KEY_BACKUP_WIFI] = if (wifiOnly) "yes" else "no" }
    AutomaticBackup.configure(context, prefs[KEY_BACKUP_ENABLED] == "yes", wifiOnly)
}

internal suspend fun syncEnabledChanged(context: Context, enabled: Boolean, prefs: Preferences) {
    context.settingsStore.edit { it[KEY_SYNC_ENABLED] = if (enabled) "yes" else "no" }
    AutomaticSync.configure(context, enabled, prefs[KEY_SYNC_WIFI] != "no")
}

internal suspend fun syncWifiChanged(context: Context, unmetered: Boolean, prefs: Preferences) {
    context.settingsStore.edit { it[KEY_SYNC_WIFI] = if (unmetered) "yes" else "no" }
    AutomaticSync.configure(context, prefs[KEY_SYNC_ENABLED] == "yes", unmetered)
}
