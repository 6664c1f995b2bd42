/*
 * Checks PdfViewScreen on a two-page, password-protected PDF built by PdfTool, with
 * ShadowPdfRenderer in place of the platform renderer. The test hosts the viewer under a
 * "pdfview/{path}" route next to a plain "library" route. It unlocks the file, scrolls to page 2
 * and places a note by tapping, then pops back and opens the file again. The notes are then read
 * back through PdfSource and NotesStore, and the page is rendered to check the note's pixels.
 * Last, Import must return to the library with a new two-page document named after the file.
 */
package io.quavomex.app.ui.pdfview

import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.quavomex.app.R
import io.quavomex.app.ShadowPdfRenderer
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.resetSingletons
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class])
class PdfViewScreenTest {
    // Effects resume on the test's main thread after their IO work, as on a device (the default
    // unconfined test dispatcher would resume them on the IO thread, where navigation refuses).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Assigned inside setContent, so open and any navigation must run only after the content is
     * set.
     */
    private lateinit var nav: NavHostController

    @Before fun setUp() = resetSingletons()

    /**
     * Substring match, so labels with extra text around them still count; waits up to 30 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the file as the library's PDF import does, through its encoded route, and unlocks it with [password]. */
    private fun open(file: File, password: String) {
        // The absolute path contains slashes, so it is URI-encoded to stay a single {path} segment
        // of the route.
        rule.runOnUiThread { nav.navigate("pdfview/${Uri.encode(file.absolutePath)}") }
        // Without its password the PDF does not open: the error and the password field show.
        waitFor("Could not open PDF:")
        rule.onNode(hasSetTextAction()).performTextInput(password)
        rule.onNodeWithText("Open").performClick()
        // "Page 1 of 2" confirms the unlock and the page count; the next wait confirms the page
        // image itself is composed.
        waitFor("Page 1 of 2")
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLockedPdfOpensWithItsPasswordKeepsItsNotesAndImports() {
        val repo = LibraryRepo(appContext)
        val pdf = runBlocking {
            // The document gets two drawn pages, p0.png and p1.png, which become the PDF's two
            // pages.
            val id = repo.createDocument("Two").also { id -> repeat(2) { repo.addPage(id, drawnImage("p$it.png")) } }
            // The file is written to filesDir as Locked.pdf with the password "pw" and low
            // quality.
            PdfTool.createPdf(appContext, repo.pagesNow(id), File(appContext.filesDir, "Locked.pdf"), PdfTool.Quality.LOW, password = "pw")
        }
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "library") {
                composable("library") { Text("Library") }
                composable("pdfview/{path}", listOf(navArgument("path") { type = NavType.StringType })) { PdfViewScreen(nav, it.arguments!!.getString("path")!!) }
            }
        }
        open(pdf, "pw")
        rule.onNodeWithContentDescription("Page 1").performTouchInput { swipeUp() }
        waitFor("Page 2 of 2")
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Page 2").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Add note").performClick()
        // The tap lands at the page's centre, which the later checks expect as half the page size
        // in points.
        rule.onNodeWithContentDescription("Page 2").performTouchInput { click(center) }
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Sign here")
        rule.onNodeWithText(appContext.getString(R.string.ui_8a52ebe9f3)).performClick()
        // The dialog closing is taken as the note having been saved.
        rule.waitUntil(30_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        // Going back to the library and opening again checks that the note survives the viewer
        // being rebuilt.
        rule.runOnUiThread { nav.popBackStack() }
        open(pdf, "pw")
        // The file is opened again outside the UI; page index 0 must have no notes and page index
        // 1 exactly one.
        PdfSource.open(pdf, "pw").use { source ->
            assertEquals(emptyList<PdfNote>(), NotesStore.notesForPage(appContext, source, 0))
            val note = NotesStore.notesForPage(appContext, source, 1).single()
            assertEquals("Sign here", note.text)
            // pagePoints gives the page size in PDF points, so a centre tap maps to (width/2,
            // height/2) within 1 point.
            val (width, height) = source.pagePoints(1)
            assertEquals(width / 2, note.x, 1f)
            assertEquals(height / 2, note.y, 1f)
            // The page as the viewer renders it carries the note's label at the tapped point.
            val page = source.renderPage(1, 2, PdfPageAnnotations(emptyList(), listOf(note)))
            // The pixel checked sits just right of and below the centre, where the tap placed the
            // note.
            assertEquals(Color.rgb(255, 235, 59), page.getPixel(page.width / 2 + 2, page.height / 2 + 2))
        }

        rule.onNodeWithText("Import").performClick()
        waitFor("Library")
        // The imported document takes the file's name without its .pdf extension.
        val imported = runBlocking { repo.documentsNow().single { it.name == "Locked" } }
        assertEquals(2, runBlocking { repo.pagesNow(imported.id) }.size)
    }
}
