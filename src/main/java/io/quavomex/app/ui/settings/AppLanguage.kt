package io.quavomex.app.ui.settings

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * [base] under the app language chosen on the language screen (KEY_LANGUAGE), so that its strings,
 * dates and numbers follow it; "system" or none keeps the device's. Reads the store once, blocking.
 */
internal fun appLanguageContext(base: Context): Context {
    val language = runBlocking { base.settingsStore.data.first()[KEY_LANGUAGE] }
    if (language == null || language == "system") return base
    return base.createConfigurationContext(Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) })
}
