package io.quavomex.app.ui.convert

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import io.quavomex.app.TestKeystore
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.drawnImage
import io.quavomex.app.resetSingletons
import io.quavomex.app.util.PdfPasswordStore
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConvertScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun setUp() { resetSingletons(); TestKeystore.install() }

    /** Taps the action's button and returns the file its share chooser hands on, copied out through the FileProvider. */
    private fun shared(action: String, name: String): File {
        rule.onNode(hasText(action) and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return File(appContext.filesDir, name).also { out -> appContext.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use(input::copyTo) } }
    }

    private fun pages(pdf: File, password: String) = PDDocument.load(pdf, password).use { it.numberOfPages }

    @Test
    fun imagesCompressAndSplitAreSharedAndNeedTheSavedPassword() {
        val repo = LibraryRepo(appContext)
        val docId = runBlocking { repo.createDocument("Two").also { id -> repeat(2) { repo.addPage(id, drawnImage("p$it.png")) } } }
        PdfPasswordStore.get(appContext).save("secret")
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "convert/$docId") {
                composable("convert/{docId}", listOf(navArgument("docId") { type = NavType.LongType })) { ConvertScreen(nav, it.arguments!!.getLong("docId")) }
                composable("ocr/{docId}") { Text("OCR of ${it.arguments?.getString("docId")}") }
            }
        }

        ZipFile(shared("Export images", "images.zip")).use { zip ->
            assertEquals(listOf("page_1.jpg", "page_2.jpg"), zip.entries().toList().map { it.name })
            zip.entries().toList().forEach { assertEquals(0xFFD8, zip.getInputStream(it).use { s -> s.read() shl 8 or s.read() }) }
        }

        val compressed = shared("Compress PDF", "small.pdf")
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(compressed).close() }
        assertEquals(2, pages(compressed, "secret"))
        rule.onNode(hasText("Compressed:", substring = true)).assertExists()

        val parts = File(appContext.filesDir, "parts").apply { mkdirs() }
        ZipFile(shared("Split PDF", "split.zip")).use { zip ->
            zip.entries().toList().forEach { entry -> File(parts, entry.name).outputStream().use { zip.getInputStream(entry).copyTo(it) } }
        }
        val split = parts.listFiles()!!.sorted()
        assertEquals(listOf("page_1.pdf", "page_2.pdf"), split.map { it.name })
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(split[0]).close() }
        assertEquals(listOf(1, 1), split.map { pages(it, "secret") })

        rule.onNodeWithText("OCR PDF").performScrollTo().performClick()
        rule.onNodeWithText("OCR of $docId").assertExists()
    }
}
