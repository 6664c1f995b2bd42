/*
 * Checks PDF output with PDFBox. Creation is checked for paper size, margin, orientation and
 * password. Merge, split, compress, print and import are checked for picking up the password saved
 * in PdfPasswordStore. setUp installs TestKeystore before the repo is made, so the saved password
 * is kept in the test keystore. The last test empties that keystore and expects exports to stop.
 * document builds a stored document of drawn pages, and pages opens a file to count its pages.
 */
package io.quavomex.app.pdf

import android.graphics.Color
import android.print.PageRange
import androidx.datastore.preferences.core.edit
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import io.quavomex.app.TestKeystore
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.assertFails
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import io.quavomex.app.ui.settings.KEY_MARGIN
import io.quavomex.app.ui.settings.KEY_ORIENTATION
import io.quavomex.app.ui.settings.KEY_PAPER
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.ExportStore
import io.quavomex.app.util.MergeDocuments
import io.quavomex.app.util.PdfImport
import io.quavomex.app.util.PdfPasswordStore
import io.quavomex.app.util.PrintPdf
import java.io.File
import java.util.zip.ZipFile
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfToolTest {
    private lateinit var repo: LibraryRepo
    /**
     * A getter: the export directory of document id 1, looked up again on each use.
     */
    private val dir get() = ExportStore.documentDirectory(appContext, 1)

    @Before fun setUp() { resetSingletons(); TestKeystore.install(); repo = LibraryRepo(appContext) }

    private suspend fun document(name: String, pages: Int) =
        repo.createDocument(name).also { id -> repeat(pages) { repo.addPage(id, drawnImage("$name$it.png")) } }

    /**
     * The default empty password opens only unprotected files; a protected one needs the right
     * password.
     */
    private fun pages(file: File, password: String = "") = PDDocument.load(file, password).use { it.numberOfPages }

    @Test
    fun createPdfFollowsPaperMarginOrientationAndPassword() = runBlocking<Unit> {
        // Letter paper, landscape, with a 20 mm margin.
        appContext.settingsStore.edit { it[KEY_PAPER] = "Letter"; it[KEY_ORIENTATION] = "Landscape"; it[KEY_MARGIN] = "20" }
        val pages = repo.pagesNow(document("Letter", 1))
        // The explicit password protects this file, so opening it without one fails with
        // InvalidPasswordException.
        val out = PdfTool.createPdf(appContext, pages, File(dir, "a.pdf"), PdfTool.Quality.LOW, password = "pw")
        assertTrue(runCatching { PDDocument.load(out).close() }.exceptionOrNull() is InvalidPasswordException)
        // Letter is 612x792 points; landscape swaps them to 792 wide and 612 tall.
        PDDocument.load(out, "pw").use { pdf ->
            assertEquals(listOf(792, 612), pdf.getPage(0).mediaBox.let { listOf(Math.round(it.width), Math.round(it.height)) })
            // 0.25 px per point: the corner lies in the 20 mm margin, the point inside it on the image's dark border.
            val image = PDFRenderer(pdf).renderImage(0, 0.25f)
            // 20 mm is about 56.7 points, or about 14 px at this scale, so pixel (5,5) is plain
            // white margin.
            assertEquals(Color.WHITE, image.getPixel(5, 5))
            // Dark gray has a red value of 68, well under 120, while the white page area would
            // read 255.
            assertTrue(Color.red(image.getPixel(18, 16)) < 120)
        }
        // An empty page list is refused with this message.
        assertFails("Document has no pages") { PdfTool.createPdf(appContext, emptyList(), File(dir, "b.pdf"), PdfTool.Quality.LOW) }
    }

    @Test
    fun mergeSplitCompressPrintAndImportUseTheSavedPassword() = runBlocking<Unit> {
        val store = PdfPasswordStore.get(appContext)
        // An empty password is refused; the allowed length is counted in UTF-8 bytes, not
        // characters.
        assertFails("Enter a password of 1 to 127 UTF-8 bytes") { store.save("") }
        store.save("secret")
        val a = document("A", 2)
        val merged = File(ExportStore.directory(appContext), "merged.pdf")
        // No password is passed to the merge, yet the merged file opens with the saved one and has
        // all 3 pages: 2 from A and 1 from B.
        MergeDocuments.export(appContext, repo, listOf(a, document("B", 1)), merged)
        assertEquals(3, pages(merged, "secret"))

        // useSavedPassword = false leaves this source file unprotected.
        val plain = PdfTool.createPdf(appContext, repo.pagesNow(a), File(dir, "plain.pdf"), PdfTool.Quality.LOW, useSavedPassword = false)
        // resolve supplies the saved password, and splitPdf applies it to each one-page part.
        val parts = PdfTool.splitPdf(plain, File(dir, "split"), PdfPasswordStore.resolve(appContext))
        assertEquals(listOf(1, 1), parts.map { pages(it, "secret") })
        val zip = ExportStore.zipFiles(parts, File(dir, "split.zip"))
        // The zip holds the part files by name, in order.
        assertEquals(listOf("page_1.pdf", "page_2.pdf"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })
        // compressPdf is given no password, but its output opens with the saved one and keeps both
        // pages.
        assertEquals(2, pages(PdfTool.compressPdf(appContext, plain, File(dir, "small.pdf")), "secret"))

        val print = File(dir, "print.pdf")
        // Ranges are zero-based and inclusive. 0..0 picks page 1, and 2..5 runs past the three
        // pages and is cut back to 2..2. The trailing lambda answers false every time it is
        // called.
        val printed = print.outputStream().use { PrintPdf.writeSelected(merged, "secret", arrayOf(PageRange(0, 0), PageRange(2, 5)), it) { false } }
        assertEquals(listOf(0 to 0, 2 to 2), printed.map { it.start to it.end })
        // The printed copy opens without a password.
        assertEquals(2, pages(print))

        val imported = PdfImport.document(appContext, repo, plain)
        // Import names the new document after the file without its extension and keeps both pages.
        assertEquals("plain" to 2, repo.documentsNow().first { it.id == imported }.name to repo.pagesNow(imported).size)

        // A saved password whose key is gone stops the export instead of writing it unprotected.
        TestKeystore.stored.clear()
        // Once the stored key is gone, resolve throws this message instead of returning no
        // password.
        assertFails("Saved PDF password is unavailable. Set it again or remove it in Document properties before exporting.") { PdfPasswordStore.resolve(appContext) }
        // remove clears the entry, so isSet is false and read returns null.
        store.remove()
        assertFalse(store.isSet())
        assertNull(store.read())
    }
}
