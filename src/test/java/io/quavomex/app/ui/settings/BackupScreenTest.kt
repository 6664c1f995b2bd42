/*
 * Tests BackupScreen's manual export and restore, its backup to a chosen folder, and the daily
 * backup worker. BackupScreen is wrapped in SystemPickers, which answers each picker from the
 * answers map, keyed by ActivityResultContracts class, and counts launches in launches.
 * WorkManager is set up for tests with a synchronous executor. Each test starts from a library
 * holding one document, "Lease", with one drawn page.
 */
package io.quavomex.app.ui.settings

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.SystemPickers
import io.quavomex.app.util.sharedFolder
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The value under a contract's class is what that picker hands back, and null is a valid
     * answer.
     */
    private val answers = mutableMapOf<Class<*>, Any?>()
    private var launches = 0
    /**
     * A getter, so each use builds a new LibraryRepo over the same app context.
     */
    private val repo get() = LibraryRepo(appContext)

    @Before
    fun setUp() {
        resetSingletons()
        // With SynchronousExecutor, work runs on the thread that triggers it, so a run started
        // through the test driver finishes before that call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { repo.run { addPage(createDocument("Lease"), drawnImage("lease.png")) } }
        rule.setContent { SystemPickers(answers, { launches++ }) { BackupScreen(rememberNavController()) } }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun chooseFolder(): File {
        // sharedFolder returns a local folder and a tree Uri for it; the Uri answers the
        // OpenDocumentTree picker.
        val (folder, tree) = sharedFolder()
        answers[ActivityResultContracts.OpenDocumentTree::class.java] = tree
        rule.onNodeWithText("Choose automatic backup folder").performScrollTo().performClick()
        waitForText("Folder permission saved.")
        return folder
    }

    @Test
    fun exportGoesWhereThePickerSaysAndRestoreAddsItsDocuments() {
        answers[ActivityResultContracts.CreateDocument::class.java] = null
        rule.onNodeWithText("Export backup (zip)").performScrollTo().performClick()
        // The picker must have been launched once with a null answer, and the export button must
        // stay enabled afterwards.
        rule.waitUntil(10_000) { launches == 1 }
        rule.onNodeWithText("Export backup (zip)").assertIsEnabled()

        val saved = File(appContext.filesDir, "saved.zip")
        answers[ActivityResultContracts.CreateDocument::class.java] = Uri.fromFile(saved)
        rule.onNodeWithText("Export backup (zip)").performScrollTo().performClick()
        waitForText("Backup saved.")
        // The saved zip must contain manifest.json.
        assertNotNull(ZipFile(saved).use { it.getEntry("manifest.json") })

        answers[ActivityResultContracts.OpenDocument::class.java] = Uri.fromFile(saved)
        rule.onNodeWithText("Restore backup").performScrollTo().performClick()
        // Confirms the restore in the prompt the button opened.
        rule.onNodeWithText("Restore").performClick()
        waitForText("Restored 1 documents.")
        // Restore adds to the library rather than replacing it, so the original and the restored
        // copy are both present.
        assertEquals(listOf("Lease", "Lease"), runBlocking { repo.documentsNow() }.map { it.name })
    }

    @Test
    fun backupToTheChosenFolderLandsThereAndItsStatusShows() {
        val folder = chooseFolder()
        rule.onNodeWithText("Back up to selected folder now").performScrollTo().performClick()
        waitForText("Verified copy saved")
        // Exactly one file must be in the folder after one backup.
        val saved = folder.listFiles()!!.single()
        assertTrue(saved.name.startsWith("quavomex_auto_"))
        rule.onNodeWithText("Verified copy saved: ${saved.name}", substring = true).assertExists()
    }

    @Test
    fun dailySwitchSchedulesTheWorkerWhoseRunWritesABackup() {
        val folder = chooseFolder()
        // The first toggleable node is clicked as the daily switch.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // Reads the unique work by name, blocking on the returned future.
        val work = { WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("quavomex-automatic-backup").get() }
        rule.waitUntil(10_000) { work().isNotEmpty() }
        val info = work().single()
        // The work must require an unmetered network.
        assertEquals(NetworkType.UNMETERED, info.constraints.requiredNetworkType)
        // Marking the constraints and the period delay as met makes the test driver run the
        // periodic worker at once.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.run { setAllConstraintsMet(info.id); setPeriodDelayMet(info.id) }
        waitForText("Verified copy saved")
        assertTrue(folder.listFiles()!!.single().name.startsWith("quavomex_auto_"))
    }
}
