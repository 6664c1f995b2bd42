/*
 * Round-trip test of backup. It builds one document with a page, OCR text, a tag and a folder, and
 * exports the library to a zip. It restores that zip into the same repository and checks that the
 * restored copy carries the same name, folder, tag, OCR text and identical image bytes.
 */
package io.quavomex.app.util

import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    @Before fun reset() = resetSingletons()

    @Test
    fun exportThenRestoreGivesBackPagesTagsFolderAndOcrText() = runBlocking {
        val repo = LibraryRepo(appContext)
        val id = repo.createDocument("Invoice")
        repo.addPage(id, drawnImage("invoice.png"))
        repo.setPageOcr(repo.pagesNow(id).single(), "Total 42")
        repo.addTag(id, "tax")
        repo.moveToFolder(repo.documentsNow().single(), repo.createFolder("Bills"))
        val zip = File(appContext.cacheDir, "backup.zip")
        // Writes every library document, and what belongs to it, into the zip file.
        Backup.exportZip(repo, zip)

        // Restore unpacks through the work directory and returns the ids of the documents it
        // created; this one backup yields exactly one.
        val restored = Backup.restoreDocuments(repo, zip, File(appContext.cacheDir, "work")).single()
        // Looks the copy up by its new id, since the original document is still in the library.
        val doc = repo.documentsNow().single { it.id == restored }
        assertEquals("Invoice", doc.name)
        assertEquals("Bills", repo.foldersNow().single { it.id == doc.folderId }.name)
        assertEquals(listOf("tax"), repo.tagsNow(restored).map { it.name })
        val page = repo.pagesNow(restored).single()
        assertEquals("Total 42", page.ocrText)
        // Byte equality shows the image was carried over unchanged.
        assertArrayEquals(File(repo.pagesNow(id).single().imagePath).readBytes(), File(page.imagePath).readBytes())
    }
}
