/*
 * Drives OrganizeScreen inside a one-route NavHost and checks its folder and tag editing against a
 * LibraryRepo. Each test resets singletons, builds a fresh repo and renders the screen. A null
 * document id gives folder management and a document id gives that document's tags. The test types
 * and clicks through the compose rule, then polls the repo with suspend reads run blocking inside
 * the rule's wait loop until the stored names match.
 */
package io.quavomex.app.ui.library

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.resetSingletons
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrganizeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var repo: LibraryRepo

    @Before
    fun setUp() {
        // Singletons are cleared before the repo is built, so each test starts from an empty
        // library rather than state left by an earlier test.
        resetSingletons()
        repo = LibraryRepo(appContext)
    }

    /**
     * "organize" is both the start route and the only route, so the screen gets a real
     * NavController with no other destination to reach.
     */
    private fun show(docId: Long?) = rule.setContent {
        val nav = rememberNavController()
        NavHost(nav, "organize") { composable("organize") { OrganizeScreen(nav, docId) } }
    }

    /** Types into the new-name field and presses +. */
    private fun add(name: String) {
        // Only the first node that accepts text is used, so this relies on the new-name field
        // coming before any rename field in the tree.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(name)
        rule.onNodeWithText("+").performClick()
    }

    /**
     * Runs the suspend read on every poll for up to 5 seconds and fails with a timeout if it never
     * equals expected.
     */
    private fun <T> waitFor(expected: T, read: suspend () -> T) =
        rule.waitUntil(5_000) { runBlocking { read() } == expected }

    @Test
    fun foldersAreCreatedRenamedAndDeletedLeavingTheirDocumentsAndABlankNameIsRefused() {
        val doc = runBlocking { repo.createDocument("Kept") }
        show(null)
        // A whitespace-only name is submitted, and after the UI settles the folder count must
        // still be zero.
        add("   ")
        rule.waitForIdle()
        assertEquals(0, runBlocking { repo.foldersNow() }.size)
        add("Work")
        waitFor(listOf("Work")) { repo.foldersNow().map { it.name } }
        // The document is moved into the folder through the repo, so the later delete can be
        // checked for leaving the document behind.
        runBlocking { repo.moveDocuments(setOf(doc), repo.foldersNow().single().id) }
        rule.onNode(hasSetTextAction() and hasText("Work")).performTextReplacement("Office")
        rule.onNodeWithText("Save").performClick()
        waitFor(listOf("Office")) { repo.foldersNow().map { it.name } }
        rule.onNodeWithText("Delete folder").performClick()
        // Requiring a dialog ancestor confines the click to the confirmation dialog's button.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor(0) { repo.foldersNow().size }
        // The document outlives its folder: it still exists and its folderId is now null.
        assertNull(runBlocking { repo.documentsNow() }.single().folderId)
    }

    @Test
    fun tagsAreAddedRenamedAndRemoved() {
        val doc = runBlocking { repo.createDocument("Tagged") }
        // Passing the document id makes the screen edit that document's tags instead of folders.
        show(doc)
        add("urgent")
        waitFor(listOf("urgent")) { repo.tagsNow(doc).map { it.name } }
        rule.onNode(hasSetTextAction() and hasText("urgent")).performTextReplacement("later")
        rule.onNodeWithText("Save").performClick()
        waitFor(listOf("later")) { repo.tagsNow(doc).map { it.name } }
        // Removing the tag from the document must bring its tag count down to zero.
        rule.onNodeWithText("Remove from this document").performClick()
        waitFor(0) { repo.tagsNow(doc).size }
    }
}
