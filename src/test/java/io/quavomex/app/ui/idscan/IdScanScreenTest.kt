/*
 * Tests the ID scan flow, in which a front and a back side are captured and saved as one two-page
 * document. IdScanScreen runs inside a small NavHost whose library, camera and doc routes are
 * placeholders, under a replaced activity result registry. That registry answers each scanner
 * launch with the next queued page and throws when none is queued, and the test expects the screen
 * to fall back to the camera route in that case. The fake camera route writes "side|uri" into the
 * previous entry's saved state and pops. Each test queues images, runs showIdScan and then
 * scanBothSidesAndSave, and checks the saved document, the back stack and the page widths.
 */
package io.quavomex.app.ui.idscan

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class IdScanScreenTest {
    // Effects resume on the test's main thread, as they do in the app.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private lateinit var repo: LibraryRepo
    private lateinit var nav: NavHostController
    /**
     * Taken from the front in order, so the first queued image answers the front side and the
     * second the back.
     */
    private val scannerPages = ArrayDeque<Uri>()
    /**
     * Photos the fake camera route hands back, consumed in the same front-then-back order.
     */
    private val cameraPhotos = ArrayDeque<Uri>()
    /**
     * Records each camera route's mode argument, in the order the routes were opened.
     */
    private val cameraModes = mutableListOf<String>()

    /** The document scanner's answer: each launch returns the next page handed to the test; with none, it cannot start. */
    private val scanner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // With an empty queue this throws IllegalStateException, which is the failure the
                // camera fallback test depends on.
                check(scannerPages.isNotEmpty()) { "No document scanner" }
                // Returns RESULT_OK with the page URI as the intent's data.
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(scannerPages.removeFirst()))
            }
        }
    }

    /**
     * Resets singletons first, so the new repository is created after the reset.
     */
    @Before fun setUp() { resetSingletons(); repo = LibraryRepo(appContext) }

    /** The ID scan opened from the library; the camera route hands its photo back as the camera screen does. */
    private fun showIdScan() {
        rule.setContent {
            nav = rememberNavController()
            // The screen's result launchers register against scanner rather than against the
            // activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides scanner) {
                // Starting at "library" puts the ID scan above it; savedPageWidths expects the
                // library to remain under the document route.
                NavHost(nav, "library") {
                    composable("library") {}
                    composable("idscan") { IdScanScreen(nav) }
                    composable("camera/{mode}") { entry ->
                        val mode = entry.arguments!!.getString("mode")!!
                        TextButton({
                            cameraModes += mode
                            // For mode "id-front" this stores "front|" followed by the photo URI;
                            // removeFirst throws NoSuchElementException if no photo is queued.
                            nav.previousBackStackEntry!!.savedStateHandle["quavomex-id-photo"] = mode.removePrefix("id-") + "|" + cameraPhotos.removeFirst()
                            // Popping returns to the ID scan screen, which picks up the stored
                            // value.
                            nav.popBackStack()
                        }) { Text("Take photo") }
                    }
                    // An empty destination: reaching this route is how the test knows the save
                    // finished.
                    composable("doc/{id}") {}
                }
            }
        }
        // Waits for idle first, so nav has been assigned by the composition.
        rule.runOnIdle { nav.navigate("idscan") }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tap to scan front").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun scanBothSidesAndSave(camera: Boolean = false) {
        for (side in listOf("front", "back")) {
            // Clicks through the semantics action, which does not depend on the layout.
            rule.onNodeWithText("Tap to scan $side").performSemanticsAction(SemanticsActions.OnClick)
            if (camera) {
                // The scanner fails after the settings are read, off the UI thread, then the camera opens.
                rule.waitUntil(10_000) { rule.onAllNodesWithText("Take photo").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithText("Take photo").performClick()
            }
            // The prompt switches to "Tap to replace" once the side has an image.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Tap to replace $side").fetchSemanticsNodes().isNotEmpty() }
        }
        rule.onNodeWithText("Save ID document").performSemanticsAction(SemanticsActions.OnClick)
        // Navigation to the document route signals that the save completed.
        rule.waitUntil(10_000) { nav.currentDestination?.route == "doc/{id}" }
    }

    /** The one saved document, opened with the library beneath it, and its pages' widths in order. */
    private fun savedPageWidths(): List<Int> {
        // single() fails the test if the save made no document or more than one.
        val doc = runBlocking { repo.documentsNow() }.single()
        assertEquals(doc.id.toString(), nav.currentBackStackEntry!!.arguments!!.getString("id"))
        // The ID scan entry must be gone from the stack; mapNotNull skips entries whose
        // destination has no route.
        assertEquals(listOf("library", "doc/{id}"), nav.currentBackStack.value.mapNotNull { it.destination.route })
        // Decodes each stored page to read its width, which tells front from back.
        return runBlocking { repo.pagesNow(doc.id) }.map { BitmapFactory.decodeFile(it.imagePath).width }
    }

    @Test
    fun scannedFrontAndBackBecomeOneDocumentOfTwoPages() {
        // Different widths, 400 for the front and 300 for the back, let the result show page
        // order.
        scannerPages += listOf(drawnImage("front.png", 400, 300), drawnImage("back.png", 300, 200))
        showIdScan()
        scanBothSidesAndSave()
        assertEquals(listOf(400, 300), savedPageWidths())
    }

    @Test
    fun withoutTheScannerTheCameraHandsEachPhotoBack() {
        // No scanner page is queued, so every scan launch throws and the camera route must supply
        // both photos.
        cameraPhotos += listOf(drawnImage("front.png", 400, 300), drawnImage("back.png", 300, 200))
        showIdScan()
        scanBothSidesAndSave(camera = true)
        // The camera was opened once per side, front first.
        assertEquals(listOf("id-front", "id-back"), cameraModes)
        assertEquals(listOf(400, 300), savedPageWidths())
    }

    @Test
    fun aFailedSaveRemovesTheNewDocumentAndSaysSo() {
        // The URI names a file that is never written, so saving it is expected to fail.
        scannerPages += Uri.fromFile(File(appContext.cacheDir, "missing.jpg"))
        showIdScan()
        rule.onNodeWithText("Tap to scan front").performSemanticsAction(SemanticsActions.OnClick)
        // The front slot still shows as filled, because the failure only surfaces on save.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tap to replace front").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save ID document").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Save failed:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The document created for the save is removed again, so the library stays empty.
        assertTrue(runBlocking { repo.documentsNow() }.isEmpty())
        // The screen stays on the ID scan route instead of moving to a document.
        assertEquals("idscan", nav.currentDestination?.route)
        // The new document is gone with its pages, so no page is said to remain.
        rule.onNodeWithText("remain", substring = true).assertDoesNotExist()
    }
}
