/*
 * Checks sections of PreferencesScreen by changing controls and reading what lands in
 * settingsStore and in the code that consumes those values. The PDF test sets a custom 100 by 150
 * mm landscape page, a 10 mm margin, Low quality and a password. It then builds a PDF with PdfTool
 * and inspects it with PDFBox. The scan test sets the batch limit, name template and capture
 * options, and feeds the stored limit to CaptureSession.canCapture. The display test reads the
 * theme's background luminance after each appearance choice; the luminance is captured during
 * composition.
 */
package io.quavomex.app.ui.settings

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.Preferences
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import io.quavomex.app.TestKeystore
import io.quavomex.app.appContext
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.PdfPasswordStore
import java.io.File
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreferencesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Written on each composition of the themed content, so it always holds the current theme's
     * background luminance.
     */
    private var background = 0f

    @Before
    fun setUp() {
        resetSingletons()
        TestKeystore.install()
    }

    /**
     * The section string picks which group of preferences is shown.
     */
    private fun open(section: String) = rule.setContent { AppTheme { background = MaterialTheme.colorScheme.background.luminance(); PreferencesScreen(section) {} } }

    /**
     * Returns the raw stored string, or null when the key was never written.
     */
    private fun stored(key: Preferences.Key<String>) = runBlocking { appContext.settingsStore.data.first()[key] }

    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun paperOrientationMarginQualityAndPasswordShapeTheExportedPdf() {
        open("pdf")
        rule.onNodeWithText("Custom").performClick()
        // Custom shows width and height fields prefilled with 210 and 297, which is how they are
        // found.
        waitForText("210")
        rule.onNodeWithText("210").performTextReplacement("100")
        rule.onNodeWithText("297").performTextReplacement("150")
        // Landscape swaps the sides: 100 by 150 mm becomes 150 mm wide and 100 mm high.
        rule.onNodeWithText("Landscape").performClick()
        // The margin slider is found as the only node with a progress range, and SetProgress moves
        // it to 10, stored as "10".
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        // More than one node reads "Low", so the last one is scrolled to and clicked.
        rule.onAllNodesWithText("Low").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Set PDF password").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("secret")
        rule.onNodeWithText("Save").performClick()
        // Settings are written asynchronously, so the test waits for the password, margin and
        // quality together.
        rule.waitUntil(5_000) { PdfPasswordStore.get(appContext).isSet() && stored(KEY_MARGIN) == "10" && stored(KEY_QUALITY) == "Low" }
        assertEquals(PdfTool.Quality.LOW, runBlocking { PdfTool.savedQuality(appContext) })
        val image = File(appContext.filesDir, "page.jpg")
        // A 400x300 black JPEG serves as the single page.
        image.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pdf = File(appContext.cacheDir, "out.pdf")
        // No password is passed here, yet the file must be locked, so the lock comes from the
        // stored password.
        runBlocking { PdfTool.createPdf(appContext, listOf(PageEntity(documentId = 1, position = 0, imagePath = image.path)), pdf, PdfTool.Quality.LOW) }
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(pdf).close() }
        PDDocument.load(pdf, "secret").use { doc ->
            val page = doc.getPage(0)
            // 150 mm × 72 / 25.4 ≈ 425.2 points wide, and 100 mm gives ≈ 283.5 points high.
            assertEquals(150 * 72 / 25.4f, page.mediaBox.width, 0.1f)
            assertEquals(100 * 72 / 25.4f, page.mediaBox.height, 0.1f)
            // The image is drawn by "w 0 0 h x y cm": the side that fills the page sits at the margin.
            val cm = Regex("""([\d.]+) 0 0 ([\d.]+) ([\d.]+) ([\d.]+) cm""").find(page.contents.readBytes().decodeToString())!!.groupValues.drop(1).map(String::toFloat)
            // 10 mm ≈ 28.35 points; the smaller of the x and y offsets is checked, since only the
            // side that fills the page sits at the margin.
            assertEquals(10 * 72 / 25.4f, min(cm[2], cm[3]), 0.1f)
        }
    }

    @Test
    fun batchLimitAndNameTemplateLandInTheFormsTheirReadersParse() {
        open("scan")
        waitForText("1000")
        // The limit field shows 1000 before it is replaced with 3.
        rule.onNodeWithText("1000").performScrollTo().performTextReplacement("3")
        rule.onNodeWithText("Scan {DATE}_{TIME}").performTextReplacement("Invoice {YEAR}")
        // {YEAR} expands to the current year, so the expected preview is computed from Calendar
        // when the test runs.
        val name = "Invoice ${Calendar.getInstance().get(Calendar.YEAR)}"
        rule.onNodeWithText("Name preview: $name").assertExists()
        rule.waitUntil(5_000) { stored(KEY_BATCH_LIMIT) == "3" && stored(KEY_NAME_TEMPLATE) == "Invoice {YEAR}" }
        // With a stored limit of "3", a count of 2 still allows a capture and a count of 3 does
        // not.
        assertTrue(CaptureSession.canCapture(2, stored(KEY_BATCH_LIMIT)))
        assertFalse(CaptureSession.canCapture(3, stored(KEY_BATCH_LIMIT)))
        rule.onNodeWithText("Open camera on launch").performClick()
        rule.onNodeWithText("Allow scanner gallery import").performClick()
        rule.onNodeWithText("Single").performClick()
        rule.onAllNodesWithText("gray").onFirst().performClick()
        // Switches are stored as "yes" and "no", and the filter and mode as lowercase names.
        rule.waitUntil(5_000) { stored(KEY_START_CAMERA) == "yes" && stored(KEY_GALLERY) == "no" && stored(KEY_SINGLE_FILTER) == "gray" && stored(KEY_DEFAULT_MODE) == "single" }
    }

    @Test
    fun theAppearanceChoiceChangesTheTheme() {
        open("display")
        rule.onNodeWithText("Dark").performClick()
        // Luminance below 0.5 is taken as dark; waitForIdle inside the poll lets recomposition
        // update background.
        rule.waitUntil(5_000) { rule.waitForIdle(); background < 0.5f }
        rule.onNodeWithText("Light").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); background > 0.5f }
    }
}
