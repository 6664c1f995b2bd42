/*
 * Tests the QR scanner, result and history screens in a NavHost that copies the app's QR routes.
 * StandInCapture and StandInAnalysis are registered as shadows, and camera frames come from
 * StandInCamera. The scanning test encodes codes into PNGs with ZXing and gives each image to
 * StandInCamera. It pushes a frame and checks that a scan is saved, the result route opens and the
 * value and format show. The history and result tests seed scans straight into LibraryRepo. They
 * check listing, opening and deleting scans, the clipboard copy and the intents started for
 * sharing and viewing.
 */
package io.quavomex.app.ui.qr

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.quavomex.app.StandInAnalysis
import io.quavomex.app.StandInCamera
import io.quavomex.app.StandInCapture
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInCapture::class, StandInAnalysis::class])
@OptIn(ExperimentalTestApi::class)
class QrScreensTest {
    // Effects resume on the test's main thread, as they do in the app.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private lateinit var repo: LibraryRepo
    /**
     * Assigned inside setContent, so tests read it only after showQrRoutes has run.
     */
    private lateinit var nav: NavHostController

    /**
     * Singletons are reset before the repo is built, so every test starts with no saved scans.
     */
    @Before fun setUp() { resetSingletons(); repo = LibraryRepo(appContext) }

    /** The app's QR routes, as the app's navigation graph declares them. */
    private fun showQrRoutes(start: String) = rule.setContent {
        nav = rememberNavController()
        NavHost(nav, start) {
            composable("qr") { QrScanScreen(nav) }
            // The id argument is declared LongType so getLong can read it; tests compare
            // currentDestination against this route pattern.
            composable("qrresult/{id}", listOf(navArgument("id") { type = NavType.LongType })) { QrResultScreen(nav, it.arguments!!.getLong("id")) }
            composable("qrhistory") { QrHistoryScreen(nav) }
        }
    }

    /**
     * first() takes the flow's current list of scans and returns without waiting for later
     * changes.
     */
    private fun scans() = runBlocking { repo.qrScans().first() }

    private fun shows(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A PNG of [value] drawn as a [format] code, black on white with its quiet zone around it. */
    private fun codeImage(value: String, format: BarcodeFormat, width: Int, height: Int): File {
        // The BitMatrix has the requested size, 240x240 for the QR code and 300x120 for EAN-13;
        // each true cell is painted black.
        val matrix = MultiFormatWriter().encode(value, format, width, height)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // The file is named after the format, so writing a second image of the same format
        // replaces the first.
        return File(appContext.cacheDir, "${format.name}.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun codesSeenByTheCameraShowAndAreSavedWithTheirFormat() {
        val link = "https://example.org/menu"
        // The camera permission is granted up front, so the scan screen binds the camera without
        // asking.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(appContext, codeImage(link, BarcodeFormat.QR_CODE, 240, 240))
        try {
            showQrRoutes("qr")
            // Each pair holds the encoded value and the format label the result screen must show
            // for it.
            for ((value, format) in listOf(link to "QR code", "4006381333931" to "EAN-13")) {
                // The first pass uses the QR image installed above; the second swaps in an EAN-13
                // image.
                if (value != link) StandInCamera.image = codeImage(value, BarcodeFormat.EAN_13, 300, 120)
                // Calling waitForIdle inside the poll lets composition and effects run, so the
                // screen can register its analyzer.
                rule.waitUntil(30_000) { rule.waitForIdle(); StandInCamera.analyzer != null }
                // Delivers one frame of the current image to the registered analyzer.
                StandInCamera.frame()
                // The saved scan opens on its result screen.
                rule.waitUntil(30_000) { rule.waitForIdle(); nav.currentDestination?.route == "qrresult/{id}" }
                shows(value)
                rule.onNodeWithText(format).assertExists()
                // Back on the scanner, the camera is bound afresh and scans again.
                StandInCamera.analyzer = null
                // Clearing the analyzer first makes the next pass wait for the scanner's fresh
                // binding rather than the old one.
                rule.runOnUiThread { nav.popBackStack() }
            }
            // Two distinct scans must be saved, one per pass.
            rule.waitUntil(30_000) { scans().size == 2 }
            assertEquals(setOf(link to "QR code", "4006381333931" to "EAN-13"), scans().map { it.value to it.format }.toSet())
        } finally {
            // Runs even when the test fails, so the installed camera doesn't carry into later
            // tests.
            StandInCamera.release()
        }
    }

    @Test
    fun historyShowsScansWithTheirActionsOpensOneAndDeletesOne() {
        val link = "https://example.org/menu"
        // The EAN-13 scan is inserted first and the link second.
        runBlocking { repo.insertQrScan("4006381333931", "EAN-13"); repo.insertQrScan(link, "QR code") }
        showQrRoutes("qrhistory")
        rule.waitUntil(5_000) { rule.onAllNodesWithText(link).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("EAN-13").assertExists()
        // Each card shows its copy action, and a web link also its open action.
        assertEquals(2, rule.onAllNodesWithText("Copy").fetchSemanticsNodes().size)
        // Only the link card has Open, so exactly one node matches this label.
        rule.onNodeWithText("Open").performClick()
        rule.waitForIdle()
        assertEquals("qrresult/{id}", nav.currentDestination?.route)
        rule.onNodeWithText("QR code").assertExists()
        rule.runOnUiThread { nav.popBackStack() }
        // Which card is first depends on the list order, so the test works out afterwards which
        // value was removed.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        // Confirms the deletion in the prompt the icon opened.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { scans().size == 1 }
        // single picks the one seeded value that is no longer in the repo.
        val gone = listOf(link, "4006381333931").single { value -> scans().none { it.value == value } }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(gone).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(scans().single().value).assertExists()
    }

    @Test
    fun theResultScreenCopiesSharesAndOpensTheLink() {
        val link = "https://example.org/menu"
        // insertQrScan returns the new scan's id, which is used to build the result route.
        val id = runBlocking { repo.insertQrScan(link, "QR code") }
        showQrRoutes("qrhistory")
        rule.runOnUiThread { nav.navigate("qrresult/$id") }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(link).fetchSemanticsNodes().isNotEmpty() }
        // This label's click is checked by the clipboard contents on the next lines.
        rule.onNodeWithText("ui_4260bf6e88").performClick()
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        val app = shadowOf(rule.activity.application)
        rule.onNodeWithText("ui_bb5d903fe3").performClick()
        // nextStartedActivity removes the intent it returns, so the next read yields the one
        // started after it.
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // This label must start an ACTION_VIEW intent whose data is the link.
        rule.onNodeWithText("ui_91c787a1b2").performSemanticsAction(SemanticsActions.OnClick)
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to link, view.action to view.dataString)
    }
}
