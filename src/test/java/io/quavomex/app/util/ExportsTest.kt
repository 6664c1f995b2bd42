/*
 * Tests of the export helpers. A page-image zip holds each page as displayed, rotation included.
 * The DOCX writer escapes XML special characters and splits lines into runs. Edge detection finds
 * the four corners of a drawn page and returns null for a blank white image.
 */
package io.quavomex.app.util

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Bitmap
import android.net.Uri
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportsTest {
    @Before fun setUp() = resetSingletons()

    @Test
    fun pageImagesZipHoldsEachPageAsShown() = runBlocking {
        val repo = LibraryRepo(appContext)
        val id = repo.createDocument("Zip")
        repeat(2) { repo.addPage(id, drawnImage("z$it.png")) }
        // Only the last page gets a gray filter and a 90 degree turn.
        repo.updatePageFilter(repo.pagesNow(id).last(), "gray", 90)
        // The zip is written into the document's export directory.
        val zip = PageImages.zip(appContext, repo.pagesNow(id), File(ExportStore.documentDirectory(appContext, id), "pages.zip"))
        val sizes = ZipFile(zip).use { z ->
            z.entries().toList().map { entry -> entry.name to z.getInputStream(entry).use(BitmapFactory::decodeStream).let { "${it.width}x${it.height}" } }
        }
        // Entries are named page_1.jpg and page_2.jpg in page order, and the turned second page
        // reads 300x400 instead of 400x300.
        assertEquals(listOf("page_1.jpg" to "400x300", "page_2.jpg" to "300x400"), sizes)
    }

    @Test
    fun docxIsAZipWithTheText() {
        val out = File(ExportStore.documentDirectory(appContext, 7), "ocr.docx")
        // The text mixes XML special characters with a line break.
        Docx.write("Total <5> & more\nSecond line", "OCR export", out)
        val xml = ZipFile(out).use { z -> z.getInputStream(z.getEntry("word/document.xml")).reader().readText() }
        // The characters <, > and & appear escaped, and each line ends its own text run.
        assertTrue(xml.contains(">Total &lt;5&gt; &amp; more</w:t>") && xml.contains(">Second line</w:t>"))
    }

    @Test
    fun edgesOfADrawnPageAreFound() = runBlocking {
        // Null-asserted, since a drawn page must yield a quad.
        val quad = Edges.detectQuad(appContext, drawnImage("page.png"))!!
        // Corners as fractions of width and height, clockwise from top left; 0.167 and 0.833 are
        // one sixth and five sixths.
        val expected = listOf(0.2f to 0.167f, 0.8f to 0.167f, 0.8f to 0.833f, 0.2f to 0.833f)
        // Each corner may be off by 0.03 in either axis.
        quad.zip(expected).forEach { (p, e) -> assertEquals(e.first, p.x, 0.03f); assertEquals(e.second, p.y, 0.03f) }
        val blank = File(appContext.cacheDir, "blank.png").apply {
            outputStream().use { Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A plain white image has no edges, so no quad is returned.
        assertNull(Edges.detectQuad(appContext, Uri.fromFile(blank)))
    }
}
