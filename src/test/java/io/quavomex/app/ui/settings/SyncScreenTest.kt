/*
 * Compose tests of the sync screen against a shared folder served through a documents provider,
 * with a second in-memory library acting as another device. Setup seeds one document and answers
 * the folder picker with the shared tree. It then grants the folder from the screen, so both tests
 * begin with a sync folder chosen. One test syncs by hand, creates a rename conflict from both
 * sides and resolves it on screen. The other turns on the daily switch and makes WorkManager's
 * test driver run the scheduled worker.
 */
package io.quavomex.app.ui.settings

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.SystemPickers
import io.quavomex.app.util.otherLibrary
import io.quavomex.app.util.sharedFolder
import io.quavomex.app.util.sync
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Picker results keyed by contract class, which is how SystemPickers looks them up.
     */
    private val answers = mutableMapOf<Class<*>, Any?>()
    /**
     * A getter, so every use builds a fresh LibraryRepo over the same app context and database.
     */
    private val repo get() = LibraryRepo(appContext)
    private lateinit var folder: File
    private lateinit var tree: Uri

    @Before
    fun setUp() {
        resetSingletons()
        // Must run before the screen can schedule work; the synchronous executor runs enqueued
        // work without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Exactly one document with one page, so the first sync reports 1 uploaded.
        runBlocking { repo.run { addPage(createDocument("Lease"), drawnImage("lease.png")) } }
        sharedFolder().let { (f, t) -> folder = f; tree = t }
        answers[ActivityResultContracts.OpenDocumentTree::class.java] = tree
        rule.setContent { SystemPickers(answers, {}) { SyncScreen(rememberNavController()) } }
        // Goes through the screen's own folder flow, which launches the tree picker answered
        // above.
        rule.onNodeWithText("Choose sync folder").performScrollTo().performClick()
        waitForText("Sync folder permission saved.")
    }

    /**
     * Substring match lets a status line that contains the text satisfy the wait.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun syncNowExchangesAndAConflictIsReviewedAndResolved() {
        rule.onNodeWithText("Sync now").performScrollTo().performClick()
        waitForText("1 uploaded, 0 received, 0 conflicts")
        val other = otherLibrary()
        runBlocking {
            // The other device's first sync receives the one uploaded document.
            assertEquals(1, other.sync(tree).received)
            // Both sides rename the same document differently, and the other device uploads first,
            // so this device's next sync meets an incoming version that clashes with its local
            // rename.
            other.renameDocument(other.documentsNow().single(), "Lease there")
            repo.renameDocument(repo.documentsNow().single(), "Lease here")
            assertEquals(1, other.sync(tree).uploaded)
        }
        rule.onNodeWithText("Sync now").performScrollTo().performClick()
        waitForText("Conflict: Lease here")
        // The incoming version is numbered from 1 in the review button.
        rule.onNodeWithText("Review incoming version 1").performScrollTo().performClick()
        waitForText("Incoming: Lease there")
        rule.onNodeWithText("Use incoming").performClick()
        // After "Use incoming" the local document takes the other device's name.
        rule.waitUntil(10_000) { runBlocking { repo.documentsNow() }.single().name == "Lease there" }
    }

    @Test
    fun dailySwitchSchedulesTheSyncWorkerWhoseRunSyncs() {
        // Index 0 assumes the daily switch is the first toggleable node on the screen.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // A lambda, so each call rereads the unique work's current state.
        val work = { WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("quavomex-document-sync").get() }
        rule.waitUntil(10_000) { work().isNotEmpty() }
        // Marking constraints and the period delay as met makes the periodic work run now instead
        // of after its interval.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.run { work().single().id.let { setAllConstraintsMet(it); setPeriodDelayMet(it) } }
        waitForText("1 uploaded, 0 received, 0 conflicts")
        // The single uploaded document leaves exactly one .json file in the shared folder.
        assertEquals(1, folder.listFiles()!!.count { it.name.endsWith(".json") })
    }
}
