package io.quavomex.app.ui.library

import androidx.datastore.preferences.core.Preferences
import io.quavomex.app.ui.settings.KEY_NAME_TEMPLATE
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads the user-configured name template (Settings screen) from DataStore,
 * falling back to the default template when none is set.
 */
internal fun Flow<Preferences>.nameTemplate(): Flow<String> =
    map { prefs -> prefs[KEY_NAME_TEMPLATE] ?: "Scan {DATE}_{TIME}" }
