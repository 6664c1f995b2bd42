package io.quavomex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSection

/**
 * The settings hub: each entry opens a preferences section (by the section names that
 * [PreferencesScreen] knows), the folders, the language, sync, backup or the OCR licences.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenPreferences: (String) -> Unit,
    onOpenFolders: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenSync: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenLicenses: () -> Unit,
) {
    Scaffold(
        topBar = {
            KitMobileHeader({ Text(uiLabel("Settings")) }, { TextButton(onClick = onBack) { Text(uiLabel("Back")) } })
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SettingsEntry("Preferences", "Manage your scanning and export preferences.") { onOpenPreferences("general") }
            SettingsEntry("Scanning", "Choose how new scans are named and captured.") { onOpenPreferences("scan") }
            SettingsEntry("Export quality", "Balance smaller files with sharper detail.") { onOpenPreferences("pdf") }
            SettingsEntry("Display") { onOpenPreferences("display") }
            SettingsEntry("Privacy and storage") { onOpenPreferences("privacy") }
            SettingsEntry("Manage folders", onClick = onOpenFolders)
            SettingsEntry("Language / \u092d\u093e\u0937\u093e", onClick = onOpenLanguage)
            SettingsEntry("Backup", "Keep a copy of your documents.", onOpenBackup)
            SettingsEntry("Document sync", onClick = onOpenSync)
            SettingsEntry("OCR engine licenses", onClick = onOpenLicenses)
        }
    }
}

/** One row of the hub: its title and, when given, the line that says what it holds. */
@Composable
private fun SettingsEntry(title: String, caption: String? = null, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        if (caption != null) KitSection(uiLabel(title), uiLabel(caption))
        else Text(uiLabel(title), style = MaterialTheme.typography.titleMedium)
    }
}
