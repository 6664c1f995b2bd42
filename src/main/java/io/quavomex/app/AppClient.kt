package io.quavomex.app

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import io.quavomex.app.ui.settings.settingsStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** "yes" once the welcome screen was finished. */
internal val KEY_WELCOME_DONE = stringPreferencesKey("welcome_done")

/** The first-run flag in the settings store: the welcome screen shows until it is set. */
class AppClient(private val context: Context) {
    /** Blocks on the store: call it off the main thread. */
    fun hasAcceptedEula(): Boolean = runBlocking { context.settingsStore.data.first()[KEY_WELCOME_DONE] == "yes" }

    suspend fun acceptEula() {
        context.settingsStore.edit { it[KEY_WELCOME_DONE] = "yes" }
    }
}
