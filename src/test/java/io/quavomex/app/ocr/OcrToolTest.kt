/*
 * Tests OCR against a local model server. Before each test it resets singletons, starts
 * OcrModelServer and points the model base setting at the server's address. After each test it
 * closes the server. drawnPage renders known words in black on white, so the recognized text can
 * be checked word by word. The tests cover script detection, refusal of a model download whose
 * hash does not match, and automatic OCR when a page is captured.
 */
package io.quavomex.app.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.datastore.preferences.core.edit
import io.quavomex.app.appContext
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.resetSingletons
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.KEY_AUTO_OCR
import io.quavomex.app.ui.settings.KEY_OCR_MODEL_BASE
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.stubs.OcrModelServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A page file showing the given lines of known words, drawn large and clear. */
fun drawnPage(vararg lines: String): PageEntity {
    // The height grows by 140 px per line on top of 200, so two lines give a 1600x480 image.
    val bitmap = Bitmap.createBitmap(1600, 200 + 140 * lines.size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint().apply { color = Color.BLACK; textSize = 90f; isAntiAlias = true }
    // The first baseline is at y=200 and each further line is 140 px lower, leaving room above the
    // first line for 90 px text.
    lines.forEachIndexed { i, line -> canvas.drawText(line, 80f, 200f + 140 * i, paint) }
    // nanoTime in the name gives each call its own file.
    val file = File(appContext.filesDir, "page_${System.nanoTime()}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The entity is only constructed and never inserted. Callers use its imagePath or pass it
    // directly to OcrTool.
    return PageEntity(documentId = 1, position = 0, imagePath = file.path)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrToolTest {
    /**
     * The English entry from the model list. It serves as the base for the altered copy and for
     * locating the model folder.
     */
    private val english = ExtraOcr.models.first { it.code == "eng" }
    private lateinit var server: OcrModelServer

    @Before
    fun pointAtModelServer() = runBlocking<Unit> {
        resetSingletons()
        server = OcrModelServer.start()
        // From here on, model downloads in this test go to the local server.
        appContext.settingsStore.edit { it[KEY_OCR_MODEL_BASE] = server.base }
    }

    @After
    fun stopModelServer() = server.close()

    private val lines = arrayOf("Quiet harbour lanterns glow", "Seven copper kettles whistle")

    /**
     * Checks four words spread over both lines, using the whole text as the failure message.
     */
    private fun assertWords(text: String) =
        listOf("harbour", "lanterns", "copper", "kettles").forEach { assertTrue(text, text.contains(it)) }

    @Test
    fun autoDetectsTheScript() = runBlocking {
        // recognizeDetect returns the recognized text together with the script it chose.
        val (text, script) = OcrTool.recognizeDetect(appContext, drawnPage(*lines))
        assertWords(text)
        assertEquals("Latin", script)
    }

    @Test
    fun refusesAModelWithAWrongHash() = runBlocking {
        // The same model with its expected hash replaced.
        val forged = english.copy(sha256 = "0".repeat(64))
        val refused = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { ExtraOcr.download(appContext, forged) }
        }
        assertEquals("Model download verification failed. Try again.", refused.message)
        // A refused download leaves nothing behind in the model folder.
        assertEquals(listOf<String>(), ExtraOcr.file(appContext, english).parentFile!!.list()!!.toList())
    }

    @Test
    fun autoOcrFillsACapturedPage() = runBlocking {
        appContext.settingsStore.edit { it[KEY_AUTO_OCR] = "yes" }
        val repo = LibraryRepo(appContext)
        val docId = repo.createDocument("Captured")
        // With auto OCR on, the stored page already has its text and script when addCapturedPage
        // returns.
        repo.addCapturedPage(docId, Uri.fromFile(File(drawnPage(*lines).imagePath)), batch = false)
        val page = repo.pagesNow(docId).single()
        assertWords(page.ocrText.orEmpty())
        assertEquals("Latin", page.ocrScript)
    }
}
