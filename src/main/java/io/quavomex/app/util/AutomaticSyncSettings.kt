package io.quavomex.app.util

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These keys hold only strings, so the enabled and Wi-Fi flags are stored as text.
 */
val KEY_SYNC_TREE = stringPreferencesKey("document_sync_tree")
val KEY_SYNC_ENABLED = stringPreferencesKey("document_sync_enabled")
val KEY_SYNC_WIFI = stringPreferencesKey("document_sync_unmetered")
val KEY_SYNC_STATUS = stringPreferencesKey("document_sync_status")
