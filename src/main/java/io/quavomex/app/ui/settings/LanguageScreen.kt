/*
 * Shows a scrollable list of language choices and saves the tapped entry's code under KEY_LANGUAGE
 * in the settings DataStore. The screen collects the store's preferences as Compose state, so each
 * write recomposes the list and moves the selection highlight to the stored code. Done pops the
 * back stack.
 */
package io.quavomex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.navigation.NavController
import io.quavomex.app.ui.kit.KitChoice
import io.quavomex.app.ui.kit.KitMobileHeader
import kotlinx.coroutines.launch

// Language codes and their display labels. "system" is the selection
// shown when no language has been stored yet.
private val LANGUAGES = listOf(
    "system" to "System default",
    "en" to "English",
    "hi" to "हिन्दी",
    "es" to "Español",
    "fr" to "Français",
    "de" to "Deutsch",
    "it" to "Italiano",
    "fa" to "فارسی",
    "id" to "Bahasa Indonesia",
    "he" to "עברית",
    "nl" to "Nederlands",
    "pt" to "Português",
    "ro" to "Română",
    "ru" to "Русский",
    "tr" to "Türkçe",
    "vi" to "Tiếng Việt",
)

/**
 * The NavController is used only to leave the screen through the Done button.
 */
@Composable
fun LanguageScreen(nav: NavController) {
    val context = LocalContext.current
    // DataStore edit is a suspend call, so each click launches it in this scope, which is tied to
    // the composition.
    val scope = rememberCoroutineScope()
    // Until the store first emits, the empty initial preferences make "system" appear selected,
    // even if another code is already stored.
    val prefs by context.settingsStore.data.collectAsState(initial = emptyPreferences())

    Scaffold(
        topBar = {
            KitMobileHeader(
                title = { Text("Language") },
                navigationIcon = {
                    TextButton(onClick = { nav.popBackStack() }) { Text("Done") }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LANGUAGES.forEach { (code, label) ->
                val current = prefs[KEY_LANGUAGE] ?: "system"
                // Selection is an exact string match, so a stored code missing from LANGUAGES
                // leaves no entry highlighted.
                val selected = current == code
                KitChoice(
                    selected = selected,
                    onClick = {
                        scope.launch {
                            // Tapping the entry that is already selected writes the same code
                            // again.
                            context.settingsStore.edit { it[KEY_LANGUAGE] = code }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Only the "system" label is passed through uiLabel. The other labels are
                    // shown exactly as listed.
                    Text(
                        if (code == "system") uiLabel(label) else label,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            // This note sits below the list inside the same scrolling column and is also passed
            // through uiLabel.
            Text(uiLabel("Hindi translation is in progress. Untranslated labels use English. Other reference languages have not been added yet."))
        }
    }
}
