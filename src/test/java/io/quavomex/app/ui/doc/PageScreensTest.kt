/*
 * Drives the document page screens through DocNavHost against a real LibraryRepo, under
 * Robolectric with native graphics, and then checks the stored page rows and image files. setUp
 * resets singletons, builds a fresh document with makeDocument and keeps a snapshot of its pages,
 * so later asserts can compare the old ids, paths and positions with what now() reads back. Each
 * test opens a route on the captured NavHostController, acts through the semantics tree, then
 * polls the repository or the current route, because saves finish asynchronously.
 */
package io.quavomex.app.ui.doc

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import io.quavomex.app.appContext
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.EdgeSuggestions
import io.quavomex.app.util.PageAppearance
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
@Config(qualifiers = "w411dp-h891dp")
class PageScreensTest {
    // Effects resume on the test's main thread, as they resume on the main thread in the app.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private lateinit var repo: LibraryRepo
    private lateinit var nav: NavHostController
    /**
     * Set in setUp for every test; the routes "doc/$docId" and "edit/$docId/<pageId>" are built
     * from it.
     */
    private var docId = 0L
    /**
     * Rows as they were before the test acted; comparisons against now() rely on this snapshot
     * staying stale.
     */
    private lateinit var pages: List<PageEntity>

    @Before
    fun setUp() {
        // Runs before the repository is built, so the new LibraryRepo is created after the reset.
        resetSingletons()
        repo = LibraryRepo(appContext)
        docId = makeDocument(repo)
        pages = now()
        // nav is only assigned once composition runs, which is why open() goes through runOnIdle.
        rule.setContent { nav = rememberNavController().also { DocNavHost(it) } }
    }

    /**
     * Blocks to read the current rows, so it can be called inside waitUntil conditions and plain
     * asserts alike.
     */
    private fun now() = runBlocking { repo.pagesNow(docId) }

    private fun open(route: String) = rule.runOnIdle { nav.navigate(route) }

    /**
     * Succeeds as soon as at least one node matches; it fails the test after 30 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun editorBakesFilterRotationBrightnessAndContrastIntoTheSavedImage() {
        open("doc/$docId")
        waitFor(hasContentDescription("Page 1"))
        // Tapping the thumbnail opens the editor, and "Delete page" is the test's sign that the
        // editor is showing.
        rule.onNodeWithContentDescription("Page 1").performClick()
        waitFor(hasText("Delete page"))
        // Scrolls the filter row so the "gray" chip is composed before it is looked up; the click
        // then goes through the semantics action, not a touch at a screen position.
        rule.onNodeWithTag("editor-filters").performScrollToIndex(4)
        rule.onNodeWithText("gray").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Rotate right").performClick()
        // Sliders come in composition order: the first gets 50 and the second 0.7, the same
        // brightness and contrast passed to PageAppearance.edit below.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        rule.onNodeWithText("Save").performClick()
        // The editor closes once the edited image is stored.
        rule.waitUntil(30_000) { nav.currentDestination?.route == "doc/{id}" }
        val saved = now()[0]
        // After saving, the row is back to "original" with rotation 0 and no OCR text, because the
        // effects now live in the pixels themselves.
        assertEquals(listOf("original", 0, null), listOf(saved.filter, saved.rotation, saved.ocrText))
        // The pre-edit image file is deleted, not kept beside the new one.
        assertFalse(File(pages[0].imagePath).exists())
        val image = BitmapFactory.decodeFile(saved.imagePath)
        val source = BitmapFactory.decodeFile(File(appContext.cacheDir, "source0.jpg").path)
        // Builds the expected result from the same source with rotation 90, "gray", 50 and 0.7, so
        // the check below compares against the app's own pipeline.
        val expected = PageAppearance.edit(source, 90, "gray", 50f, 0.7f)
        // The page turned right: a 300-wide, 400-tall source becomes 400 by 300.
        assertEquals(listOf(400, 300), listOf(image.width, image.height))
        // Turned right, the red top half is now on the right; gray, brighter and stronger.
        for ((x, y) in listOf(100 to 150, 300 to 150)) {
            val pixel = image.getPixel(x, y)
            // Red equal to blue within 6 shows the pixel is gray; green within 8 of the reference
            // shows brightness and contrast were applied.
            assertEquals(Color.red(pixel).toFloat(), Color.blue(pixel).toFloat(), 6f)
            assertTrue(abs(Color.green(pixel) - Color.green(expected.getPixel(x, y))) < 8)
        }
    }

    @Test
    fun deletingAPageRenumbersTheRest() {
        // Opens the editor for the first page directly by route, without going through the
        // document screen.
        open("edit/$docId/${pages[0].id}")
        waitFor(hasText("Delete page"))
        rule.onNodeWithText("Delete page").performClick()
        // Confirms in the dialog that "Delete page" opened.
        rule.onNodeWithText("Delete").performClick()
        // Waits for both the row and the image file to be gone, since the two are removed
        // separately.
        rule.waitUntil(30_000) { now().size == 2 && !File(pages[0].imagePath).exists() }
        // The two pages that are left keep their old order and are renumbered to positions 0 and
        // 1.
        assertEquals(listOf(pages[1].id to 0, pages[2].id to 1), now().map { it.id to it.position })
    }

    @Test
    fun cropToFourCornersStoresTheCroppedImageOnce() {
        // The page shows turned right and gray, so its blue lower half is the left half on screen.
        runBlocking { repo.updatePageFilter(pages[0], "gray", 90) }
        // Reads the row again with now(), because pages[0] still holds the state from before the
        // filter update.
        runBlocking { repo.setPageOcr(now()[0], "old text") }
        // Corners are given as fractions of the page: x from 0 to 0.5 over the full height, which
        // is the left half as shown.
        EdgeSuggestions.put(pages[0].id, listOf(PointF(0f, 0f), PointF(0.5f, 0f), PointF(0.5f, 1f), PointF(0f, 1f)))
        open("edit/$docId/${pages[0].id}")
        waitFor(hasText("Delete page"))
        rule.onNodeWithText("Crop").performClick()
        // The button only counts once it is enabled, which the test treats as the suggested
        // corners having loaded.
        waitFor(hasText("Apply crop") and isEnabled())
        rule.onNodeWithText("Apply crop").performClick()
        // A new imagePath is the sign that the crop was stored.
        rule.waitUntil(30_000) { now()[0].imagePath != pages[0].imagePath }
        val page = now()[0]
        // Filter and rotation reset once the crop is applied, and the old OCR text is cleared with
        // them.
        assertEquals(listOf("original", 0), listOf(page.filter, page.rotation))
        assertNull(page.ocrText)
        val shown = PageAppearance.read(appContext, page, 3400)
        // Half of the shown 400 by 300 page gives 200 by 300.
        assertEquals(listOf(200, 300), listOf(shown.width, shown.height))
        val pixel = shown.getPixel(100, 150)
        assertEquals(Color.red(pixel).toFloat(), Color.blue(pixel).toFloat(), 6f)
        // Red equal to blue shows gray was baked in; green below 36 is a dark pixel, which the
        // test takes as the blue half.
        assertTrue(Color.green(pixel) < 36)
    }

    @Test
    fun reorderFromTheDocumentStoresTheNewOrder() {
        open("doc/$docId")
        waitFor(hasText("Reorder pages"))
        rule.onNodeWithText("Reorder pages").performClick()
        // The "↓" buttons only appear in reorder mode; the first one moves page one down a place.
        waitFor(hasText("↓"))
        rule.onAllNodesWithText("↓")[0].performClick()
        // Pages one and two swap places, and the third stays where it was.
        rule.waitUntil(30_000) { now().map { it.id } == listOf(pages[1].id, pages[0].id, pages[2].id) }
        // Positions are rewritten so they run from 0 without gaps.
        assertEquals(listOf(0, 1, 2), now().map { it.position })
    }
}
