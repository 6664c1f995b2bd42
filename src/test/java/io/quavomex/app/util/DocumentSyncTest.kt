/*
 * Tests two libraries that share a synced folder tree. It checks that a document uploaded from one
 * arrives whole in the other. It then makes rename conflicts twice and resolves them with each
 * resolution choice, checking which name wins and that the conflict clears.
 */
package io.quavomex.app.util

import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.DocumentSync.Resolution
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentSyncTest {
    @Before fun reset() = resetSingletons()

    @Test
    fun twoLibrariesExchangeThroughOneFolderAndEachConflictChoiceResolves() = runBlocking {
        // Only the tree Uri is needed; the folder itself is not inspected.
        val tree = sharedFolder().second
        val here = LibraryRepo(appContext)
        val there = otherLibrary()
        here.addPage(here.createDocument("Lease"), drawnImage("lease.png"))
        assertEquals(1, here.sync(tree).uploaded)
        assertEquals(1, there.sync(tree).received)
        assertEquals("Lease", there.documentsNow().single().name)
        // The received document arrives with its single page.
        assertEquals(1, there.pagesNow(there.documentsNow().single().id).size)

        // Both sides rename the same document, "here" uploads first, and "there" then syncs and
        // reports exactly one conflict.
        suspend fun conflictAfterRenames(name: String) = run {
            here.renameDocument(here.documentsNow().single(), "$name here")
            there.renameDocument(there.documentsNow().single(), "$name there")
            assertEquals(1, here.sync(tree).uploaded)
            there.sync(tree).conflicts.single()
        }
        val kept = conflictAfterRenames("Kept")
        // "there" keeps its own version, which becomes the shared one, so "here" then receives the
        // name "Kept there".
        DocumentSync.resolve(appContext, tree.toString(), DocumentTreeSyncTransport(appContext, tree), kept.syncId, kept.incoming.single(), Resolution.KEEP_THIS_DEVICE, there)
        assertEquals(1, here.sync(tree).received)
        assertEquals("Kept there", here.documentsNow().single().name)

        val replaced = conflictAfterRenames("Used")
        // "there" takes the incoming version from "here", so its name becomes "Used here".
        DocumentSync.resolve(appContext, tree.toString(), DocumentTreeSyncTransport(appContext, tree), replaced.syncId, replaced.incoming.single(), Resolution.USE_INCOMING, there)
        assertEquals("Used here", there.documentsNow().single().name)
        // A later sync finds nothing left in conflict.
        assertEquals(0, there.sync(tree).conflicts.size)
    }
}
