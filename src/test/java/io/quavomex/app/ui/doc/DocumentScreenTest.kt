/*
 * Drives DocumentScreen through DocNavHost. An ActivityResultRegistry answers every launch with a
 * fixed file, so the save picker returns without any UI. setUp makes a three-page document, opens
 * doc/<id> and waits for its title before each test. The tests rename, mark and tag the document
 * and delete it. They also export a password-protected PDF to the picked file, share it through
 * the chooser, and print it through a PrintManager built over a proxy that records the job name.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.IPrintManager
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.tom_roush.pdfbox.pdmodel.PDDocument
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DocumentScreenTest {
    // Effects resume on the test's main thread, as they resume on the main thread in the app.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private lateinit var repo: LibraryRepo
    private lateinit var nav: NavHostController
    /**
     * Set in setUp from makeDocument.
     */
    private var docId = 0L
    /**
     * Records each picker input; for the save picker that is the suggested file name.
     */
    private val picked = mutableListOf<Any?>()
    /**
     * picked.pdf in filesDir; every picker result points here.
     */
    private lateinit var target: File

    /** Stands in for the system's save picker: it answers each request with [target]. */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            picked += input
            // Every launch is answered with the target file's URI, whatever the contract.
            dispatchResult(requestCode, Uri.fromFile(target))
        }
    }

    @Before
    fun setUp() {
        resetSingletons()
        repo = LibraryRepo(appContext)
        // Three pages, so every export is expected to have 3 pages.
        docId = makeDocument(repo)
        target = File(appContext.filesDir, "picked.pdf")
        rule.setContent {
            nav = rememberNavController()
            // The owner is provided through a composition local, so the screen's launchers
            // register with registry instead of the activity's own registry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { DocNavHost(nav) }
        }
        // Navigation runs after the first composition, once nav is set.
        rule.runOnIdle { nav.navigate("doc/$docId") }
        // The title "Doc" appearing means the document has loaded.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Doc")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads the single document row fresh on each call.
     */
    private fun doc() = runBlocking { repo.documentsNow().single() }

    @Test
    fun renameStarAndTagUpdateTheDocument() {
        rule.onNodeWithContentDescription("Rename document").performClick()
        // Replaces the text of the only editable field in the rename dialog.
        rule.onNode(hasSetTextAction()).performTextReplacement("Receipts")
        rule.onNodeWithText("Rename").performClick()
        rule.waitUntil(30_000) { doc().name == "Receipts" }
        rule.onNodeWithContentDescription("Mark document").performClick()
        rule.waitUntil(30_000) { doc().marked }
        rule.onNodeWithText("Add tag").performClick()
        // The spaces around the tag are trimmed before it is stored.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Work ")
        rule.onNodeWithText("Add").performClick()
        rule.waitUntil(30_000) { runBlocking { repo.tagsNow(docId) }.map { it.name } == listOf("Work") }
    }

    @Test
    fun deleteRemovesTheDocumentAndItsFilesAndLeaves() {
        val files = runBlocking { repo.pagesNow(docId) }.map { File(it.imagePath) }
        rule.onNodeWithContentDescription("Delete document").performClick()
        // Confirms the delete in the dialog.
        rule.onNodeWithText("Delete").performClick()
        // The screen leaves once the row and its files are gone.
        rule.waitUntil(30_000) { nav.currentDestination?.route == "library" }
        assertTrue(runBlocking { repo.documentsNow() }.isEmpty() && files.none { it.exists() })
        // The per-document pages folder under filesDir is removed as well.
        assertFalse(File(appContext.filesDir, "pages/$docId").exists())
    }

    @Test
    fun exportWritesAProtectedPdfOfEveryPageWhereThePickerPoints() {
        rule.onNodeWithText("Export PDF").performClick()
        // The password typed into the export dialog.
        rule.onNode(hasSetTextAction()).performTextReplacement("secret")
        rule.onNodeWithText("Save PDF").performClick()
        rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "PDF saved" }
        // The picker was launched once, with Doc.pdf as the suggested name.
        assertEquals(listOf("Doc.pdf"), picked)
        PDDocument.load(target, "secret").use { assertEquals(3, it.numberOfPages) }
        // Opening without the password throws.
        assertThrows(Exception::class.java) { PDDocument.load(target).close() }
    }

    @Test
    fun shareSendsThePdfThroughTheChooser() {
        rule.onNodeWithText("Export PDF").performClick()
        rule.onNodeWithText("Share PDF").performClick()
        val activity = shadowOf(rule.activity)
        rule.waitUntil(30_000) { activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        // A chooser that wraps an application/pdf send intent, whose stream comes from the app's
        // FileProvider authority.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("io.quavomex.app.files", uri.authority)
        // The shared content is a complete three-page PDF.
        appContext.contentResolver.openInputStream(uri)!!.use { PDDocument.load(it).use { pdf -> assertEquals(3, pdf.numberOfPages) } }
    }

    @Test
    fun printHandsTheDocumentToThePrintService() {
        // Set by the proxy when print is called.
        var job: String? = null
        // The print service is the host's: a binder that records the job it is handed.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            when (method.name) { "print" -> { job = args[0] as String; null }; "hashCode" -> 0; "toString" -> "print service"; else -> null }
        } as IPrintManager
        // The proxy saves print's first argument as the job name, answers hashCode with 0 and
        // returns null for everything else. A PrintManager built over it is placed as the activity
        // context's print service.
        Shadow.extract<ShadowContextImpl>(rule.activity.baseContext).setSystemService(Context.PRINT_SERVICE, PrintManager(rule.activity, service, 0, 0))
        rule.onNodeWithText("Export PDF").performClick()
        rule.onNodeWithText("Print").performClick()
        rule.waitUntil(30_000) { job != null }
        // The print job is named after the document.
        assertEquals("Doc.pdf", job)
    }
}
