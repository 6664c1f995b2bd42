/*
 * Tests CameraScreen under Robolectric with the StandInCapture and StandInAnalysis shadows
 * configured. StandInCamera is installed with a drawn page image before each test and released
 * after it. open builds a NavHost of the routes the camera hands on to and navigates through the
 * given routes. capture and waitFor drive the screen while the main looper keeps running. Each
 * test checks the stored documents and pages, and the back stack left behind, for new, batch,
 * append and id-front modes. Further tests cover the permission prompt, automatic capture, a
 * failed save and recovery of staged scans.
 */
package io.quavomex.app.ui.doc

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.quavomex.app.QuavomexApp
import io.quavomex.app.StandInAnalysis
import io.quavomex.app.StandInCamera
import io.quavomex.app.StandInCapture
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import io.quavomex.app.ui.settings.KEY_CROP_POLICY
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.EdgeSuggestions
import io.quavomex.app.util.PendingScans
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInCapture::class, StandInAnalysis::class])
@OptIn(ExperimentalTestApi::class)
class CameraScreenTest {
    // Effects resume on the test's main thread, as they do on a phone (the default test
    // dispatcher resumes them wherever Room or IO finished).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Assigned inside setContent, so it is usable only after open has run.
     */
    private lateinit var nav: NavHostController
    /**
     * A getter: each use builds a new LibraryRepo over the same app context.
     */
    private val repo get() = LibraryRepo(appContext)

    @Before
    fun setUp() {
        resetSingletons()
        // Camera permission is granted by default; the permission test denies it again.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.CAMERA)
        // StandInCamera is handed the drawn JPEG; a test can overwrite that file through
        // StandInCamera.image.
        StandInCamera.install(appContext, page(File(appContext.cacheDir, "page.jpg")))
    }

    @After
    fun tearDown() = StandInCamera.release()

    /** A white page on a dark table, as a JPEG. */
    private fun page(file: File): File {
        // A 320x240 image with a white rectangle from (60,40) to (260,200) on rgb 40 gray, leaving
        // a 60 px border at the sides and 40 px above and below.
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(40, 40, 40))
            drawRect(60f, 40f, 260f, 200f, Paint().apply { color = Color.WHITE })
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** The app's camera route in a graph with the screens it hands on to; [routes] are opened in turn. */
    private fun open(vararg routes: String) {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "library") {
                // The library, document and crop screens are left empty, since the tests only
                // check which route is reached.
                composable("library") {}
                composable("doc/{id}") {}
                composable("crop/{docId}/{pageId}") {}
                composable("idscan") { entry ->
                    val photo by entry.savedStateHandle.getStateFlow("quavomex-id-photo", "").collectAsState()
                    Text("photo $photo")
                }
                composable("camera/{mode}") { entry -> CameraScreen(nav, entry.arguments?.getString("mode")!!) }
            }
        }
        // Routes are navigated in order after the first composition has set nav, so earlier routes
        // stay below later ones on the back stack.
        rule.runOnIdle { routes.forEach { nav.navigate(it) } }
    }

    private fun capture(pagesAfter: Int? = null) {
        // assertIsEnabled throws while the capture button is disabled, and runCatching turns that
        // into false, so the wait lasts until the button is ready.
        waitFor { runCatching { rule.onNodeWithTag("camera-capture").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("camera-capture").performClick()
        // In batch and append modes the Done label counts the stored pages, so waiting for it
        // confirms the save.
        if (pagesAfter != null) waitFor { shows("Done ($pagesAfter)") }
    }

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper running: results posted by CameraX, Room and the analyzer land there. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); condition() }

    private fun waitForRoute(route: String) = waitFor { nav.currentDestination?.route == route }

    @Test
    fun aSingleCaptureSavesOnePageIntoANewDocumentAndOpensItsCrop() {
        open("camera/new")
        capture()
        // A single capture in new mode goes straight to cropping.
        waitForRoute("crop/{docId}/{pageId}")
        val doc = runBlocking { repo.documentsNow() }.single()
        val page = runBlocking { repo.pagesNow(doc.id) }.single()
        // New documents get a name starting with "Scan ".
        assertTrue(doc.name.startsWith("Scan "))
        assertEquals(page.id.toString(), nav.currentBackStackEntry?.arguments?.getString("pageId"))
        // The capture leaves edge suggestions for the crop screen, keyed by the page id.
        assertNotNull(EdgeSuggestions.peek(page.id))
        // library and doc/{id} lie under the crop screen, so leaving the crop goes to the new
        // document. mapNotNull drops the graph entry, which has no route.
        assertEquals(listOf("library", "doc/{id}", "crop/{docId}/{pageId}"), nav.currentBackStack.value.mapNotNull { it.destination.route })
    }

    @Test
    fun withoutPermissionItAsksAndOpensThePreviewOnceGranted() {
        // Permission is revoked before the screen opens.
        shadowOf(appContext as Application).denyPermissions(Manifest.permission.CAMERA)
        open("camera/new")
        waitFor { shows("Allow camera") }
        rule.onNodeWithText("Allow camera").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.CAMERA)
        // The permission result is delivered by calling onRequestPermissionsResult with the
        // recorded request code and the granted state.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The Capture control appears once the preview opens.
        waitFor { shows("Capture") }
    }

    @Test
    fun aSteadyPageIsCapturedAutomatically() {
        open("camera/new")
        // The analyzer is set once the camera is bound.
        waitFor { StandInCamera.analyzer != null }
        // Six frames are fed with no tap, and that is enough for the screen to capture and move on
        // to cropping.
        repeat(6) { StandInCamera.frame() }
        waitForRoute("crop/{docId}/{pageId}")
        assertEquals(1, runBlocking { repo.documentsNow() }.size)
    }

    @Test
    fun batchModeSavesThreePagesIntoOneDocument() {
        // Crop policy Always; in batch mode the screen still stays on the camera until Done is
        // tapped.
        runBlocking { appContext.settingsStore.edit { it[KEY_CROP_POLICY] = "Always" } }
        open("camera/batch")
        (1..3).forEach { capture(pagesAfter = it) }
        val doc = runBlocking { repo.documentsNow() }.single()
        val pages = runBlocking { repo.pagesNow(doc.id) }
        assertEquals(3, pages.size)
        rule.onNodeWithTag("camera-done").performClick()
        waitForRoute("crop/{docId}/{pageId}")
        // Done opens the crop of the last page captured.
        assertEquals(pages.last().id.toString(), nav.currentBackStackEntry?.arguments?.getString("pageId"))
    }

    @Test
    fun appendModeAddsToTheGivenDocumentAndReturnsToIt() {
        val docId = runBlocking { repo.createDocument("Letters") }
        // The document screen sits under the camera, so the camera has a screen to return to.
        open("doc/$docId", "camera/append-$docId")
        capture(pagesAfter = 1)
        rule.onNodeWithTag("camera-done").performClick()
        // In append mode, Done returns to doc/{id} instead of opening a crop.
        waitForRoute("doc/{id}")
        assertEquals(1, runBlocking { repo.pagesNow(docId) }.size)
        // The page was added to Letters; no new document was created.
        assertEquals(1, runBlocking { repo.documentsNow() }.size)
    }

    @Test
    fun idFrontHandsThePhotoBackToTheIdScanScreen() {
        open("idscan", "camera/id-front")
        capture()
        waitForRoute("idscan")
        waitFor { shows("photo front|file://", substring = true) }
        // An ID capture stores no document.
        assertTrue(runBlocking { repo.documentsNow() }.isEmpty())
    }

    @Test
    fun aFailedSaveLeavesNoEmptyDocument() {
        // Replacing the image with text makes the page save fail.
        StandInCamera.image!!.writeText("not a picture")
        open("camera/new")
        capture()
        waitFor { shows("Page save failed", substring = true) }
        assertTrue(runBlocking { repo.documentsNow() }.isEmpty())
        // After the error no document row remains, and the screen stays on the camera.
        assertEquals("camera/{mode}", nav.currentDestination?.route)
    }

    @Test
    fun aStagedScanIsRecoveredAtTheNextStart() {
        // A JPEG placed directly in the pending scans directory, as if a capture had been
        // interrupted.
        val staged = page(File(PendingScans.dir(appContext), "scan_1.jpg"))
        // Backdated two minutes, so the file counts as left over.
        staged.setLastModified(System.currentTimeMillis() - 120_000)
        (appContext as QuavomexApp).onCreate()
        // The staged file is removed once its page is stored.
        waitFor { !staged.exists() }
        val doc = runBlocking { repo.documentsNow() }.single()
        assertEquals(1, runBlocking { repo.pagesNow(doc.id) }.size)
    }
}
