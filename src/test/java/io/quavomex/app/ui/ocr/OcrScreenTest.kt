/*
 * Exercises OcrScreen on a two-page document whose page images are drawn from known sentences,
 * with OCR models served by a local OcrModelServer. Setup starts the server and stores its base in
 * the OCR model setting. It then builds the document and renders the screen behind the `shown`
 * state, so a test can dispose of the screen and create it again. Tests pick a language through
 * the search dialog, wait for the editor text to contain the expected words, and poll the repo for
 * what was saved. They cover the script, edited text, text and DOCX exports, and downloading and
 * removing a model. The server is closed after each test.
 */
package io.quavomex.app.ui.ocr

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ocr.drawnPage
import io.quavomex.app.resetSingletons
import io.quavomex.app.ui.settings.KEY_OCR_MODEL_BASE
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.stubs.OcrModelServer
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Words drawn on page one; results are judged by containment, so case and surrounding words
     * don't affect the checks.
     */
    private val first = listOf("harbour", "lanterns", "copper", "kettles")
    /**
     * Words drawn on page two, checked only in the exports, which cover every page.
     */
    private val second = listOf("meadow", "ponies", "river", "otters")
    private lateinit var repo: LibraryRepo
    private lateinit var server: OcrModelServer
    private var docId = 0L
    /**
     * Compose state, so setting it recomposes the content: false disposes OcrScreen and true
     * creates a new one.
     */
    private var shown by mutableStateOf(true)

    @Before
    fun openTwoPageDocument() = runBlocking {
        resetSingletons()
        server = OcrModelServer.start()
        // The base must be stored before the screen is rendered, so model downloads go to the test
        // server.
        appContext.settingsStore.edit { it[KEY_OCR_MODEL_BASE] = server.base }
        repo = LibraryRepo(appContext)
        docId = repo.createDocument("Words")
        listOf(
            drawnPage("Quiet harbour lanterns glow", "Seven copper kettles whistle"),
            drawnPage("Bright meadow ponies gallop", "Silver river otters dive"),
        ).forEach { repo.addPage(docId, Uri.fromFile(File(it.imagePath))) }
        rule.setContent { if (shown) OcrScreen(docId) {} }
    }

    @After
    fun stopModelServer() = server.close()

    private fun editorText() =
        rule.onNodeWithTag("ocr-text").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    /**
     * Up to 60 seconds, because each attempt runs a real model over a drawn page.
     */
    private fun awaitWords(words: List<String>) = rule.waitUntil(60_000) { words.all { editorText().contains(it) } }

    /**
     * The button label defaults to the first-time text; after a choice the button shows the
     * selection, which is why the second choice passes "Selected language: Latin".
     */
    private fun choose(language: String, button: String = "OCR languages") {
        rule.onNodeWithText(button).performClick()
        rule.onNodeWithTag("ocr-language-search").performTextInput(language)
        // The search field also holds the typed text, so excluding nodes that accept text leaves
        // only the list entry.
        rule.onNode(hasText(language) and !hasSetTextAction()).performClick()
    }

    /** Clicks once the screen is no longer busy, which disables its actions. */
    private fun clickEnabled(label: String) {
        // Polls until at least one enabled node carries the label, and only then clicks.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(label).performClick()
    }

    private fun savedPages() = runBlocking { repo.pagesNow(docId) }

    @Test
    fun recognizesThePageInLatinAndInAuto() {
        choose("Latin")
        awaitWords(first)
        // The chosen script is stored on the first page's record.
        rule.waitUntil(10_000) { savedPages()[0].ocrScript == "Latin" }
        // Clearing the editor first keeps awaitWords from passing on the Latin result that is
        // still shown.
        rule.onNodeWithTag("ocr-text").performTextReplacement("")
        choose("Auto", "Selected language: Latin")
        awaitWords(first)
        rule.waitUntil(10_000) { savedPages()[0].ocrScript == "Auto" }
    }

    @Test
    fun anEditIsSavedAndSurvivesReopening() {
        choose("Latin")
        awaitWords(first)
        rule.onNodeWithTag("ocr-text").performTextReplacement("Edited words")
        // The edit must reach the repo before the screen is taken down, or the reopened screen
        // could not show it.
        rule.waitUntil(10_000) { savedPages()[0].ocrText == "Edited words" }
        // Hiding and then showing recreates OcrScreen, so the text seen afterwards comes from the
        // stored page and not from the old screen's state.
        shown = false
        rule.waitForIdle()
        shown = true
        rule.waitUntil(10_000) { editorText() == "Edited words" }
    }

    @Test
    fun exportsEveryPagesTextAsTextAndDocx() {
        choose("Latin")
        awaitWords(first)
        val activity = shadowOf(rule.activity)
        clickEnabled("Share text")
        // Share text starts a chooser; the shared text is read from the Intent wrapped in its
        // EXTRA_INTENT.
        rule.waitUntil(60_000) { activity.peekNextStartedActivity() != null }
        val text = activity.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        (first + second + "--- Page 2 ---").forEach { assertTrue(text, text.contains(it)) }
        clickEnabled("Export Word document")
        rule.waitUntil(60_000) { activity.peekNextStartedActivity() != null }
        // The DOCX is looked up in the document's share cache folder, and exactly one .docx file
        // must be there.
        val docx = File(appContext.cacheDir, "share/documents/$docId").listFiles()!!.single { it.name.endsWith(".docx") }
        // A DOCX is a zip, and word/document.xml inside it holds the body text that is searched.
        val xml = ZipFile(docx).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText() }
        (first + second).forEach { assertTrue(xml, xml.contains(it)) }
    }

    @Test
    fun downloadsAMissingModelThenRecognizesAndRemovesIt() {
        choose("English")
        // No English model is installed yet, so recognition fails with this message until one is
        // downloaded.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("OCR failed: Download or repair the English OCR model first").fetchSemanticsNodes().isNotEmpty()
        }
        clickEnabled("Download English (4.1 MB)")
        // The first click opens a prompt and this click confirms the download.
        rule.onNodeWithText("Download").performClick()
        awaitWords(first)
        rule.waitUntil(10_000) { savedPages()[0].ocrScript == "English" }
        clickEnabled("Remove model")
        // After removal the download button returns, which shows the model is no longer installed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Download English (4.1 MB)").fetchSemanticsNodes().isNotEmpty() }
    }
}
