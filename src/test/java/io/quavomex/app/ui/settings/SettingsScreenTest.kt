package io.quavomex.app.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.rememberNavController
import io.quavomex.app.appContext
import io.quavomex.app.resetSingletons
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() = resetSingletons()

    @Test
    fun eachHubEntryOpensItsPlace() {
        val opened = mutableListOf<String>()
        rule.setContent {
            SettingsScreen({ opened += "back" }, { opened += "preferences/$it" }, { opened += "folders" }, { opened += "language" },
                { opened += "sync" }, { opened += "backup" }, { opened += "licenses" })
        }
        listOf("Scanning", "Export quality", "Display", "Privacy and storage", "Manage folders", "Language / \u092d\u093e\u0937\u093e",
            "Backup", "Document sync", "OCR engine licenses").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        rule.onNodeWithText("Back").performClick()
        assertEquals(listOf("preferences/scan", "preferences/pdf", "preferences/display", "preferences/privacy", "folders", "language",
            "backup", "sync", "licenses", "back"), opened)
    }

    @Test
    fun theLicenceScreenOpensEachText() {
        rule.setContent { OcrLicensesScreen(rememberNavController()) }
        listOf("Tesseract4Android" to "Apache License", "Tesseract" to "Hewlett Packard", "tessdata_fast" to "Apache License",
            "tesstrain-ckb" to "Apache License", "Leptonica" to "2001 Leptonica", "libpng" to "PNG Reference Library",
            "libjpeg" to "Independent JPEG Group").forEach { (name, text) ->
            rule.onNodeWithText("$name.txt").performScrollTo().performClick()
            rule.onNodeWithText(text, substring = true).assertExists()
            rule.onNodeWithText("Back").performClick()
        }
    }

    @Test
    fun aChosenLanguageBecomesTheLocaleOfTheAppAndItsDates() {
        rule.setContent { LanguageScreen(rememberNavController()) }
        rule.onNodeWithText("Français").performClick()
        rule.waitUntil(5_000) { runBlocking { appContext.settingsStore.data.first()[KEY_LANGUAGE] } == "fr" }
        val french = appLanguageContext(appContext)
        assertEquals("fr", french.resources.configuration.locales[0].language)
        assertTrue(UiDates.date(french, 0L), UiDates.date(french, 0L).contains("janv."))
        rule.onNodeWithText("System default").performClick()
        rule.waitUntil(5_000) { runBlocking { appContext.settingsStore.data.first()[KEY_LANGUAGE] } == "system" }
        assertEquals(Locale.getDefault().language, appLanguageContext(appContext).resources.configuration.locales[0].language)
    }

    @Test
    fun theThemeSettingChangesTheColours() {
        var background = 0f
        rule.setContent { AppTheme { background = MaterialTheme.colorScheme.background.luminance() } }
        runBlocking { appContext.settingsStore.edit { it[KEY_THEME] = "Dark" } }
        rule.waitUntil(5_000) { rule.waitForIdle(); background < 0.5f }
        runBlocking { appContext.settingsStore.edit { it[KEY_THEME] = "Light" } }
        rule.waitUntil(5_000) { rule.waitForIdle(); background > 0.5f }
    }
}
