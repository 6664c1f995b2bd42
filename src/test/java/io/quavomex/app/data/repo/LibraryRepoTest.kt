/*
 * Tests LibraryRepo under Robolectric with native graphics, so bitmaps are really drawn,
 * compressed and decoded. Each test starts from resetSingletons and a fresh repo. It builds source
 * pages with drawnImage, then checks the stored rows through documentsNow, pagesNow, tagsNow and
 * foldersNow, and checks the files on disk. assertFails runs a suspending call and compares its
 * thrown message, so error texts are checked word for word. Both helpers are internal and other
 * test files in the module import them.
 */
package io.quavomex.app.data.repo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.datastore.preferences.core.edit
import android.graphics.Color
import android.net.Uri
import io.quavomex.app.appContext
import io.quavomex.app.resetSingletons
import io.quavomex.app.ocr.drawnPage
import io.quavomex.app.ui.settings.KEY_AUTO_OCR
import io.quavomex.app.ui.settings.KEY_SCAN_QUALITY
import io.quavomex.app.ui.settings.KEY_SINGLE_FILTER
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.ExportStore
import io.quavomex.app.util.PendingScans
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A PNG the test draws, as a file URI: a light page of the given size on a dark border. */
internal fun drawnImage(name: String, width: Int = 400, height: Int = 300, page: Int = Color.WHITE): Uri {
    // The whole bitmap starts dark gray; the loop below repaints only the middle, so a dark border
    // stays on every side.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
    // Paints the middle three fifths across and the middle two thirds down. For the default
    // 400x300 that is x 80..319 and y 50..249, leaving an 80 px border at the sides and a 50 px
    // border above and below.
    for (x in width / 5 until width * 4 / 5) for (y in height / 6 until height * 5 / 6) bitmap.setPixel(x, y, page)
    // The file lives in the cache directory under the given name, so reusing a name overwrites the
    // earlier image.
    val file = File(appContext.cacheDir, name)
    // PNG keeps the page and border colors exactly, which the later pixel checks depend on.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/**
 * Runs the block to completion on the calling thread and compares only the message of what it
 * threw. If the block succeeds, the message is null and the assertion fails.
 */
internal fun assertFails(message: String, block: suspend () -> Unit) {
    val error = runCatching { runBlocking { block() } }.exceptionOrNull()
    assertEquals(message, error?.message)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryRepoTest {
    private lateinit var repo: LibraryRepo

    /**
     * resetSingletons runs before the repo is constructed, so the repo is built on the reset
     * state.
     */
    @Before fun setUp() { resetSingletons(); repo = LibraryRepo(appContext) }

    @Test
    fun documentIsCreatedRenamedAndDeletedWithItsFiles() = runBlocking {
        val id = repo.createDocument("Scan")
        repo.addPage(id, drawnImage("a.png"))
        val doc = repo.documentsNow().single()
        // The name is passed with spaces around it; the next check expects it stored trimmed.
        repo.renameDocument(doc, "  Invoice ")
        assertEquals("Invoice", repo.documentsNow().single().name)
        // A name that is blank after trimming is refused with exactly this message.
        assertFails("Enter a name.") { repo.renameDocument(doc, " ") }
        val page = File(repo.pagesNow(id).single().imagePath)
        // An extra file is written into the document's export directory, so the delete can be
        // checked to remove that directory as well.
        val export = File(ExportStore.documentDirectory(appContext, id), "doc.pdf").apply { writeText("x") }
        assertTrue(page.isFile && page.path.startsWith(File(appContext.filesDir, "pages/$id").path))
        repo.deleteDocument(doc)
        assertTrue(repo.documentsNow().isEmpty())
        // After the delete, the image, its per-document pages folder and the export folder are all
        // gone.
        assertFalse(page.exists() || page.parentFile!!.exists() || export.parentFile!!.exists())
        // Once the row is gone, adding a page to the old id is expected to fail with this message.
        assertFails("Document was deleted") { repo.addPage(id, drawnImage("b.png")) }
    }

    @Test
    fun pagesKeepPositionsThroughReorderDeleteAndAdd() = runBlocking {
        val id = repo.createDocument("Pages")
        repeat(3) { repo.addPage(id, drawnImage("p$it.png")) }
        // pagesNow returns pages in position order, so a, b and c are the first, second and third
        // pages added.
        val (a, b, c) = repo.pagesNow(id)
        // Takes the complete list in its new order; positions are rewritten to the list indexes,
        // as the next line checks.
        repo.reorderPages(listOf(c, a, b))
        assertEquals(listOf(c.id to 0, a.id to 1, b.id to 2), repo.pagesNow(id).map { it.id to it.position })
        // Deletes the freshly read row for a, not the snapshot taken before the reorder.
        repo.deletePage(repo.pagesNow(id).first { it.id == a.id })
        repo.addPage(id, drawnImage("p3.png"))
        // Removing a from position 1 would leave c0 and b2; the positions 0, 1, 2 here show the
        // gap is closed and the new page takes the next index.
        assertEquals(listOf(0, 1, 2), repo.pagesNow(id).map { it.position })
        assertFalse(File(a.imagePath).exists())
        // A list that no longer matches the document's current pages (two entries, one of them
        // deleted) is refused.
        assertFails("Pages changed. Reopen the document before reordering.") { repo.reorderPages(listOf(c, a)) }
        // OCR text is kept only while the page is unchanged.
        val page = repo.pagesNow(id).first()
        // Stores the text and the script name while the snapshot in page still matches the row.
        repo.setPageOcr(page, "total", "Latin")
        assertEquals("total", repo.pagesNow(id).first().ocrText)
        // Changes the filter to gray and the rotation to 90, so the snapshot held in page no
        // longer matches the row.
        repo.updatePageFilter(repo.pagesNow(id).first(), "gray", 90)
        // OCR written from the outdated snapshot is refused, and the stored text is left as it
        // was.
        assertFails("Page changed while recognizing text. Retry OCR.") { repo.setPageOcr(page, "stale") }
        // The earlier OCR text survives the filter and rotation change itself; only the stale
        // write was refused.
        assertEquals(listOf("total", "gray", "90"), repo.pagesNow(id).first().let { listOf(it.ocrText, it.filter, "${it.rotation}") })
    }

    @Test
    fun capturedPageGetsTheScanFilterQualityAndAutomaticOcr() = runBlocking {
        // The settings are written before the capture so that capturePage sees the gray filter and
        // Low quality.
        appContext.settingsStore.edit { it[KEY_SINGLE_FILTER] = "gray"; it[KEY_SCAN_QUALITY] = "Low" }
        val id = repo.createDocument("Capture")
        // A 1600x1200 yellow page, captured with batch off.
        val page = repo.capturePage(id, drawnImage("big.png", 1600, 1200, Color.YELLOW), batch = false)
        val stored = BitmapFactory.decodeFile(page.imagePath)
        // Low quality brings the 1600 px long side down to 1200 and keeps the 4:3 shape, giving
        // 1200x900.
        assertEquals(listOf(1200, 900), listOf(stored.width, stored.height))
        // The center of the stored image falls on the page area, not on the border.
        val pixel = stored.getPixel(600, 450)
        // Yellow has full red and no blue, so red and blue within 8 of each other show the gray
        // filter was applied.
        assertEquals(Color.red(pixel).toFloat(), Color.blue(pixel).toFloat(), 8f)
        appContext.settingsStore.edit { it[KEY_AUTO_OCR] = "yes" }
        // With auto OCR on, a page of known words is captured in batch mode, and its text is
        // already stored when the call returns.
        val text = repo.capturePage(id, Uri.fromFile(File(drawnPage("Quiet harbour lanterns glow").imagePath)), batch = true)
        assertTrue(repo.pagesNow(id).single { it.id == text.id }.ocrText!!.contains("harbour"))
    }

    @Test
    fun stagedScansLeftByAnEndedProcessAreRecovered() = runBlocking {
        // stage returns the staged file, whose age the next steps control.
        val staged = PendingScans.stage(appContext, File(drawnImage("left.png").path!!))
        // A freshly staged file is left where it is, so recover reports 0.
        assertEquals(0, PendingScans.recover(appContext))
        // Backdating the file by two minutes (120,000 ms) makes it old enough to be recovered.
        staged.setLastModified(System.currentTimeMillis() - 120_000)
        assertEquals(1, PendingScans.recover(appContext))
        // Recovery stores the scan as the single page of a new document and removes the staged
        // file.
        assertEquals(1, repo.pagesNow(repo.documentsNow().single().id).size)
        assertFalse(staged.exists())
    }

    @Test
    fun tagsAndFoldersAreReadBackWithoutDuplicates() = runBlocking {
        val id = repo.createDocument("Tagged")
        val tag = repo.addTag(id, "Work")
        // Tag names match after trimming and without regard to case, so " work " returns the same
        // tag and keeps the first spelling.
        assertEquals(tag, repo.addTag(id, " work "))
        // tags is a Flow; first takes its current list.
        assertEquals(listOf("Work"), repo.tags(id).first().map { it.name })
        repo.renameTag(repo.tagsNow(id).single(), "Taxes")
        assertEquals(listOf("Taxes"), repo.tagsNow(id).map { it.name })
        repo.removeTag(repo.tagsNow(id).single())
        assertTrue(repo.tagsNow(id).isEmpty())

        val folder = repo.createFolder("Inbox")
        // Folders follow the same rule: " inbox" returns the existing Inbox folder.
        assertEquals(folder, repo.createFolder(" inbox"))
        assertFails("Enter a name.") { repo.createFolder("  ") }
        val other = repo.createFolder("Archive")
        // Renaming a folder to another folder's name in different case is refused.
        assertFails("That name already exists.") { repo.renameFolder(repo.foldersNow().first { it.id == other }, "INBOX") }
        repo.moveDocuments(setOf(id), folder)
        assertEquals(folder, repo.documentsNow().single().folderId)
        // Moving into an id with no folder fails.
        assertFails("Folder was removed") { repo.moveDocuments(setOf(id), 999) }
        repo.deleteFolder(repo.foldersNow().first { it.id == folder })
        // Deleting a folder keeps its documents and clears their folder id; only Archive remains.
        assertNull(repo.documentsNow().single().folderId)
        assertEquals(listOf("Archive"), repo.folders.first().map { it.name })
    }
}
