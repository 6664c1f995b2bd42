/*
 * Preference keys for automatic backup: tree, enabled and Wi-Fi flags, and status, each stored as
 * a string.
 */
package io.quavomex.app.util

import androidx.datastore.preferences.core.stringPreferencesKey

val KEY_BACKUP_TREE = stringPreferencesKey("automatic_backup_tree")
val KEY_BACKUP_ENABLED = stringPreferencesKey("automatic_backup_enabled")
val KEY_BACKUP_WIFI = stringPreferencesKey("automatic_backup_wifi")
val KEY_BACKUP_STATUS = stringPreferencesKey("automatic_backup_status")
