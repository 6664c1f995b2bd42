/*
 * Exercises the library screen: sorting, folder and marked filters, search by name and saved text,
 * imports from the gallery, scanner and PDF picker, opening the camera on launch, and bulk move,
 * merge and delete. show() hosts LibraryScreen in a NavHost whose other routes are placeholders,
 * and swaps in an activity result registry that answers each launch from picked. The key is the
 * contract input when that input is a string, else "scan". document() builds fixture rows with
 * fixed update times, so their list order is known in advance. Tests act through the UI and then
 * poll the repository or the current route for the outcome.
 */
package io.quavomex.app.ui.library

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import io.quavomex.app.R
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.settings.KEY_DEFAULT_MODE
import io.quavomex.app.ui.settings.KEY_NAME_TEMPLATE
import io.quavomex.app.ui.settings.KEY_START_CAMERA
import io.quavomex.app.ui.settings.settingsStore
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
class LibraryScreenTest {
    // A test dispatcher brings the screen's coroutines back to the main thread after their IO work,
    // as the app's main dispatcher does.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private lateinit var repo: LibraryRepo
    private lateinit var nav: NavHostController
    /** What the system pickers hand back, by the MIME type asked for. */
    private val picked = mutableMapOf<String, Any>()

    @Before
    fun setUp() {
        // Runs before the repository is built, so the new LibraryRepo is created after the reset.
        resetSingletons()
        repo = LibraryRepo(appContext)
    }

    /**
     * Writes a solid 60 by 80 JPEG at quality 90 into the cache and returns its file URI.
     */
    private fun image(name: String, color: Int): Uri {
        val file = File(appContext.cacheDir, "$name.jpg")
        val bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /**
     * Creates the document, adds pages named after it and their index (for example "Second0" and
     * "Second1"), sets OCR text on the first page if given, and then passes updated to
     * restoreDocumentMetadata, so update times are fixed per test.
     */
    private fun document(name: String, updated: Long, pages: Int = 1, text: String? = null): Long = runBlocking {
        val id = repo.createDocument(name)
        repeat(pages) { repo.addPage(id, image("$name$it", Color.GRAY)) }
        text?.let { repo.setPageOcr(repo.pagesNow(id).first(), it) }
        repo.restoreDocumentMetadata(id, updated, updated, null)
        id
    }

    private fun show() = rule.setContent {
        nav = rememberNavController()
        val registry = object : ActivityResultRegistry() {
            @Suppress("UNCHECKED_CAST")
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Picker contracts take a MIME type string as input; any other input, as for the
                // scanner, falls back to the "scan" entry.
                dispatchResult(requestCode, picked[input as? String ?: "scan"] as O)
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            NavHost(nav, "library") {
                composable("library") {
                    // The first and last callbacks navigate to "doc/<id>" with the id they are
                    // given.
                    LibraryScreen(nav, { nav.navigate("doc/$it") }, { nav.navigate("qr") }, { nav.navigate("doc/$it") })
                }
                composable("doc/{id}") { Text("document") }
                composable("pdfview/{path}") { Text("viewer") }
                composable("camera/{mode}") { Text("camera") }
            }
        }
    }

    /**
     * With substring set, "due in March" also matches a longer snippet that contains it.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForRoute(route: String) = rule.waitUntil(20_000) { nav.currentDestination?.route == route }

    /**
     * Compares top edges in root coordinates, so a smaller top means the node sits higher in the
     * list.
     */
    private fun assertAbove(upper: String, lower: String) = assertTrue(
        rule.onNodeWithText(upper).fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText(lower).fetchSemanticsNode().boundsInRoot.top,
    )

    @Test
    fun listsSortsFiltersAndSearchesByNameAndSavedText() {
        // Only this document carries saved text, and "March" appears nowhere in either name.
        val report = document("Beta report", 1_000L, text = "The invoice total is due in March, as agreed.")
        document("alpha notes", 2_000L)
        runBlocking { repo.moveDocuments(setOf(report), repo.createFolder("Work")) }
        show()
        waitFor("Beta report")
        // By default the document updated at 2000 is listed above the one at 1000.
        assertAbove("alpha notes", "Beta report")
        rule.onNodeWithContentDescription("Sort").performClick()
        rule.onNodeWithText("Name Z-A").performClick()
        // Z-A puts "Beta report" above "alpha notes", so names are compared without regard to
        // case; by raw character codes "a" would sort after "B".
        assertAbove("Beta report", "alpha notes")
        // Picking the "Work" folder hides the document outside it.
        rule.onNodeWithText("Work").performClick()
        rule.onNodeWithText("alpha notes").assertDoesNotExist()
        rule.onNodeWithText("All").performClick()

        rule.onNodeWithContentDescription("Search").performClick()
        // "ALPHA" still finds "alpha notes", so name search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("ALPHA")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Beta report")).fetchSemanticsNodes().isEmpty() }
        // Only one row is left, so the single mark button belongs to "alpha notes".
        rule.onNodeWithContentDescription("Mark document").performClick()
        rule.waitUntil(5_000) { runBlocking { repo.documentsNow() }.single { it.name == "alpha notes" }.marked }
        rule.onNode(hasSetTextAction()).performTextReplacement("march")
        // No name contains "march", so the empty-result message appears until saved text is
        // searched too.
        waitFor(appContext.getString(R.string.quavomex_no_matching_documents))
        rule.onNodeWithText(appContext.getString(R.string.quavomex_search_saved_text)).performClick()
        waitFor("due in March", substring = true)
        // Tapping the matching snippet opens the document the text came from.
        rule.onNodeWithText("due in March", substring = true).performClick()
        waitForRoute("doc/{id}")
        assertEquals(report.toString(), nav.currentBackStackEntry?.arguments?.getString("id"))

        // Goes back to the library; the search is then closed and the Marked filter applied.
        rule.runOnUiThread { nav.popBackStack() }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Marked").performClick()
        waitFor("alpha notes")
        rule.onNodeWithText("Beta report").assertDoesNotExist()
    }

    @Test
    fun galleryImportMakesOneDocumentOfThePickedImages() {
        // The name template becomes the new document's name.
        runBlocking { appContext.settingsStore.edit { it[KEY_NAME_TEMPLATE] = "Receipt" } }
        // The gallery answer is a list of two URIs, one for each page.
        picked["image/*"] = listOf(image("front", Color.RED), image("back", Color.BLUE))
        show()
        rule.onNodeWithText("Import").performClick()
        rule.onNodeWithText("Add from gallery").performClick()
        waitForRoute("doc/{id}")
        val doc = runBlocking { repo.documentsNow() }.single()
        assertEquals("Receipt", doc.name)
        assertEquals(2, runBlocking { repo.pagesNow(doc.id) }.size)
        assertEquals(doc.id.toString(), nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test
    fun aScanImportsTheScannerPagesAsOneDocument() {
        // ClipData holds two items: the first from newRawUri with an empty label, the second added
        // after it.
        val pages = ClipData.newRawUri("", image("left", Color.RED)).apply { addItem(ClipData.Item(image("right", Color.BLUE))) }
        // Stored under "scan", because the scanner launch's input is not a string.
        picked["scan"] = ActivityResult(Activity.RESULT_OK, Intent().apply { clipData = pages })
        show()
        // More than one node shows "Scan", so the first is taken.
        rule.onAllNodesWithText("Scan").onFirst().performClick()
        waitForRoute("doc/{id}")
        val doc = runBlocking { repo.documentsNow() }.single()
        assertEquals(2, runBlocking { repo.pagesNow(doc.id) }.size)
    }

    @Test
    fun theCameraOpensOnceOnLaunchWhenSetInTheDefaultMode() {
        // Turns on starting the camera and sets single mode as the default, in one edit.
        runBlocking { appContext.settingsStore.edit { it[KEY_START_CAMERA] = "yes"; it[KEY_DEFAULT_MODE] = ScanTool.MODE_SINGLE } }
        show()
        waitForRoute("camera/{mode}")
        // The camera opens with mode "new".
        assertEquals("new", nav.currentBackStackEntry?.arguments?.getString("mode"))
        rule.runOnUiThread { nav.popBackStack() }
        rule.waitForIdle()
        // After backing out, the library stays put and the camera does not open a second time.
        assertEquals("library", nav.currentDestination?.route)
        rule.onNodeWithText("Camera").performClick()
        waitForRoute("camera/{mode}")
    }

    @Test
    fun pdfImportOpensTheCopyInTheViewer() {
        val pdf = File(appContext.cacheDir, "picked.pdf")
        // Builds a one-page blank PDF with PdfBox to serve as the picked file.
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        picked["application/pdf"] = Uri.fromFile(pdf)
        show()
        rule.onNodeWithText("Import").performClick()
        rule.onNodeWithText("Add PDF").performClick()
        waitForRoute("pdfview/{path}")
        // The path argument names the app's copy, which must match the picked file byte for byte.
        val copy = File(nav.currentBackStackEntry?.arguments?.getString("path")!!)
        assertTrue(copy.readBytes().contentEquals(pdf.readBytes()))
    }

    @Test
    fun selectionMovesMergesIntoOneSharedPdfAndDeletes() {
        // One page here plus two pages in "Second" gives the three-page merged PDF checked below.
        val first = document("First", 1_000L)
        val second = document("Second", 2_000L, pages = 2)
        val folder = runBlocking { repo.createFolder("Work") }
        show()
        waitFor("First")
        // A long press starts selection mode, and a plain tap then adds the second document.
        rule.onNodeWithText("First").performTouchInput { longClick() }
        rule.onNodeWithText("Second").performClick()
        rule.onNodeWithText("2 selected").assertExists()
        rule.onNodeWithText("Move").performClick()
        // Matches only inside the dialog, since "Work" and "Move" also appear on the screen behind
        // it.
        rule.onNode(hasText("Work") and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("Move") and hasAnyAncestor(isDialog())).performClick()
        // Both documents must end up in the chosen folder.
        rule.waitUntil(5_000) { runBlocking { repo.documentsNow() }.all { it.folderId == folder } }

        // Selection is built again for the merge.
        rule.onNodeWithText("First").performTouchInput { longClick() }
        rule.onNodeWithText("Second").performClick()
        rule.onNodeWithText("Merge").performClick()
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and the PDF travels as EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI's authority is the package name plus ".files".
        assertEquals("${appContext.packageName}.files", uri.authority)
        PDDocument.load(appContext.contentResolver.openInputStream(uri)).use { assertEquals(3, it.numberOfPages) }

        // This time only "First" is selected before deleting.
        rule.onNodeWithText("First").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete selected").performClick()
        // Only the second document is left in the repository.
        rule.waitUntil(5_000) { runBlocking { repo.documentsNow() }.map { it.id } == listOf(second) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("First")).fetchSemanticsNodes().isEmpty() }
        // The deleted document's pages are gone as well.
        assertTrue(runBlocking { repo.pagesNow(first) }.isEmpty())
    }
}
