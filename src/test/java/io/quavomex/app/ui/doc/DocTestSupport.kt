package io.quavomex.app.ui.doc

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import io.quavomex.app.appContext
import io.quavomex.app.data.repo.LibraryRepo
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking

/** A document named "Doc" of [count] 300x400 pages, each red above and blue below. */
fun makeDocument(repo: LibraryRepo, count: Int = 3): Long = runBlocking {
    val docId = repo.createDocument("Doc")
    repeat(count) { i ->
        // Written through the JVM, so the JPEG is real under either graphics mode.
        val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.BLUE; fillRect(0, 0, 300, 400); color = Color.RED; fillRect(0, 0, 300, 200); dispose() }
        val file = File(appContext.cacheDir, "source$i.jpg")
        ImageIO.write(image, "jpg", file)
        repo.addPage(docId, Uri.fromFile(file))
    }
    docId
}

/** The document routes as the app declares them, starting on an empty "library". */
@Composable
fun DocNavHost(nav: NavHostController) = NavHost(nav, "library") {
    val ids = listOf(navArgument("docId") { type = NavType.LongType }, navArgument("pageId") { type = NavType.LongType })
    composable("library") {}
    composable("doc/{id}", listOf(navArgument("id") { type = NavType.LongType })) { DocumentScreen(nav, it.arguments!!.getLong("id")) }
    composable("edit/{docId}/{pageId}", ids) { EditPageScreen(nav, it.arguments!!.getLong("docId"), it.arguments!!.getLong("pageId")) }
    composable("crop/{docId}/{pageId}", ids) { CropScreen(nav, it.arguments!!.getLong("docId"), it.arguments!!.getLong("pageId")) }
    composable("reorder/{docId}", ids.take(1)) { ReorderScreen(nav, it.arguments!!.getLong("docId")) }
}
