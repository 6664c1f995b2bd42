/*
 * Compose tests of the signature flow on a one-page document: drawing, typing, importing and
 * reusing a signature, placing it and applying it to the page. Each test seeds a white 400x300 PNG
 * page. openSignScreen then hosts SignScreen in a small NavHost above a "home" route, so leaving
 * the screen shows "home", and an ActivityResultRegistry answers every picker with picked. Checks
 * read the stored page back through PageAppearance and the saved signature PNGs under
 * filesDir/signatures. One test checks that a failed write of the new page image leaves both
 * screen and data unchanged.
 */
package io.quavomex.app.ui.sign

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.PageAppearance
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A PNG file of the given size, transparent unless [draw] paints it. */
private fun png(name: String, width: Int, height: Int, draw: Bitmap.() -> Unit): Uri {
    // The file lives in the cache directory, and a fixed name overwrites an earlier file of the
    // same name.
    val file = File(appContext.cacheDir, name)
    // A new ARGB_8888 bitmap starts fully transparent; only what draw paints becomes visible.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply(draw)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // A file Uri, so the app can read it like a picked image.
    return Uri.fromFile(file)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: LibraryRepo
    private lateinit var nav: NavHostController
    private var docId = 0L
    /**
     * What the fake registry returns for any launch; null unless a test sets it before opening the
     * screen.
     */
    private var picked: Uri? = null

    @Before
    fun setUp() = runBlocking {
        resetSingletons()
        // The test's composition resumes the screen's coroutines on the thread that finished the
        // IO work, where the app's main dispatcher would bring them back to the main thread; the
        // navigation's main-thread check is told it is there.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() { override fun isMainThread() = true })
        repo = LibraryRepo(appContext)
        docId = repo.createDocument("Contract")
        // White 400 wide by 300 high, so rotation and ink positions can be checked in pixels.
        repo.addPage(docId, png("page.png", 400, 300) { eraseColor(Color.WHITE) })
    }

    @After
    fun tearDown() = ArchTaskExecutor.getInstance().setDelegate(null)

    /** The sign screen over a home screen as the app's graph routes it; a system picker answers [picked]. */
    private fun openSignScreen() {
        // Every launch is answered at once with picked, whatever the contract, so a picker never
        // blocks the test.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, picked)
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) {
                // Assigned during composition, so the test can navigate from outside the content.
                nav = rememberNavController()
                NavHost(nav, "home") {
                    composable("home") { Text("home") }
                    // The argument is typed Long to match getLong below.
                    composable("sign/{docId}", listOf(navArgument("docId") { type = NavType.LongType })) {
                        SignScreen(nav, it.arguments!!.getLong("docId"))
                    }
                }
            }
        }
        // The graph starts at home and then pushes the sign route, so popping the sign screen
        // lands on "home".
        rule.runOnUiThread { nav.navigate("sign/$docId") }
        // "Next" appearing marks the screen as loaded.
        waitFor("Next")
    }

    /**
     * Matches visible text or a content description; the long timeout leaves room for image work.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun drawAndPlace() {
        rule.onNodeWithTag("signature-drawing-pad").performScrollTo().performTouchInput {
            // A diagonal stroke from 20% to 80% of the pad in both directions.
            swipe(Offset(width * 0.2f, height * 0.2f), Offset(width * 0.8f, height * 0.8f))
        }
        rule.onNodeWithText("Next").performClick()
        waitFor("Signature position preview")
    }

    /**
     * listFiles is null-asserted, so this fails if the signatures folder was never created.
     */
    private fun savedSignatures() = File(appContext.filesDir, "signatures").listFiles()!!.filter { it.extension == "png" }

    @Test
    fun aDrawnSignatureChangesThePageOnceWhereAndAsLargeAsPlaced() {
        // Gray filter and a 90 degree turn before signing, so the test can see whether signing
        // bakes them into the image.
        runBlocking { repo.updatePageFilter(repo.pagesNow(docId).single(), "gray", 90) }
        openSignScreen()
        drawAndPlace()
        // Finds the sliders as every node offering SetProgress, then addresses them by index.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sets the first slider to 0, the second to 1 and the third to 0.5; the pixel checks below
        // expect ink at the left edge, at the bottom and across about half the width.
        listOf(0f, 1f, 0.5f).forEachIndexed { i, value -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(value) } }
        rule.onNodeWithText("ui_b573ea8e83").performClick()
        waitFor("home")
        val page = runBlocking { repo.pagesNow(docId).single() }
        // After signing, the page's filter is "original" and its rotation is 0, so the gray and
        // the turn are now part of the stored image.
        assertEquals("original" to 0, page.filter to page.rotation)
        // Read as the app shows it: still turned once, inked at the left bottom across half the width.
        val shown = PageAppearance.read(appContext, page, 3400)
        // The 400x300 page, turned once, reads as 300 wide and 400 high.
        assertEquals(300 to 400, shown.width to shown.height)
        // Collects every pixel whose darkest channel is below 180 as ink; the white page is
        // excluded.
        val ink = (0 until 300).flatMap { x -> (0 until 400).map { y -> Triple(x, y, shown.getPixel(x, y)) } }
            .filter { (_, _, c) -> minOf(Color.red(c), Color.green(c), Color.blue(c)) < 180 }
        // Ink runs from the left edge (x at most 3) to about half of the 300 pixel width (144 to
        // 150).
        assertTrue(ink.minOf { it.first } <= 3 && ink.maxOf { it.first } in 144..150)
        // Ink reaches the bottom (y at least 396 of 400) and stays in the lower half (top below
        // 200).
        assertTrue(ink.maxOf { it.second } >= 396 && ink.minOf { it.second } > 200)
        // Some ink is clearly green rather than gray, so the signature colour survived even though
        // the page beneath was gray.
        assertTrue(ink.any { (_, _, c) -> Color.green(c) > Color.red(c) + 20 })
    }

    @Test
    fun aSavedSignatureIsListedAndReused() {
        openSignScreen()
        rule.onNodeWithText("ui_380f63fd16").performClick()
        // Types a name into the only text field.
        rule.onNode(hasSetTextAction()).performTextInput("Ada Lovelace")
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Save for reuse").performScrollTo().performClick()
        waitFor("Signature saved for reuse.")
        // Exactly one PNG was written for the saved signature.
        assertEquals(1, savedSignatures().size)
        rule.onNodeWithContentDescription("ui_890db773af").performClick()
        waitFor("home")
        // Reopening the screen must list the saved signature from storage.
        rule.runOnUiThread { nav.navigate("sign/$docId") }
        waitFor("Use saved 1")
        rule.onNodeWithText("Use saved 1").performClick()
        // Reaching the preview shows the saved signature is used without drawing.
        waitFor("Signature position preview")
    }

    @Test
    fun anImportedImageIsScaledDownAndTrimmed() {
        // A 2000x1000 transparent image holding a black 1000x400 block at x 500 to 1500 and y 250
        // to 650.
        picked = png("import.png", 2000, 1000) { for (x in 500 until 1500) for (y in 250 until 650) setPixel(x, y, Color.BLACK) }
        openSignScreen()
        rule.onNodeWithText("ui_08fa8b7976").performClick()
        waitFor("Save for reuse")
        rule.onNodeWithText("Save for reuse").performScrollTo().performClick()
        // Saving finishes in the background, so the test polls for the file.
        rule.waitUntil(30_000) { savedSignatures().isNotEmpty() }
        val saved = BitmapFactory.decodeFile(savedSignatures().single().path)
        // Trimming keeps the 1000x400 block, and scaling it to 800 wide gives 320 high; one or two
        // extra pixels are allowed for edges.
        assertTrue("${saved.width}x${saved.height}", saved.width in 800..802 && saved.height in 320..322)
    }

    @Test
    fun aFailedWriteKeepsTheScreenAndShowsTheError() {
        // A folder whose path leaves no room for the name of the new page image, so writing it fails.
        var folder = appContext.filesDir
        // Each step adds a separator and up to 200 'd' characters, the last step sized so the path
        // lands at 4088; from 4000, for example, it adds 87.
        while (folder.path.length < 4088) folder = File(folder, "d".repeat(minOf(200, 4087 - folder.path.length)))
        val page = runBlocking { repo.pagesNow(docId).single() }
        // The page image is copied into the deep folder; the original file stays where it was.
        val moved = File(folder.apply { mkdirs() }, "p.jpg").also { File(page.imagePath).copyTo(it) }
        // Points the page record straight at the moved file through the DAO.
        runBlocking { repo.dao.updatePage(page.copy(imagePath = moved.path)) }
        openSignScreen()
        drawAndPlace()
        rule.onNodeWithText("ui_b573ea8e83").performClick()
        waitFor("Signature failed")
        // The apply button is still present, so the screen did not leave after the failure.
        rule.onNodeWithText("ui_b573ea8e83").assertExists()
        // The page still points at the moved image.
        assertEquals(listOf(moved.path), runBlocking { repo.pagesNow(docId).map { it.imagePath } })
        // The deep folder holds only the copied image, so no partial output was left behind.
        assertEquals(listOf("p.jpg"), folder.list()!!.toList())
    }
}
