/*
 * Builds the app's navigation graph as a composable function object that holds the activity. On
 * first composition it asks the activity's client, on the IO dispatcher, whether the EULA was
 * accepted, and shows nothing until that answer arrives. It then mounts a NavHost whose start
 * route is either library or welcome. Each route maps a string pattern, often with typed Long
 * arguments, to one screen. Most screens get the shared NavController and navigate on their own,
 * while library and settings get callbacks that build route strings, and those strings must match
 * the patterns declared here.
 */
package io.quavomex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import io.quavomex.app.ui.convert.ConvertScreen
import io.quavomex.app.ui.doc.CameraScreen
import io.quavomex.app.ui.doc.CropScreen
import io.quavomex.app.ui.doc.DocumentScreen
import io.quavomex.app.ui.doc.EditPageScreen
import io.quavomex.app.ui.doc.PerspectiveScreen
import io.quavomex.app.ui.doc.ReorderScreen
import io.quavomex.app.ui.idscan.IdScanScreen
import io.quavomex.app.ui.library.LibraryScreen
import io.quavomex.app.ui.library.OrganizeScreen
import io.quavomex.app.ui.ocr.OcrScreen
import io.quavomex.app.ui.pdfview.PdfViewScreen
import io.quavomex.app.ui.qr.QrHistoryScreen
import io.quavomex.app.ui.qr.QrResultScreen
import io.quavomex.app.ui.qr.QrScanScreen
import io.quavomex.app.ui.settings.BackupScreen
import io.quavomex.app.ui.settings.LanguageScreen
import io.quavomex.app.ui.settings.OcrLicensesScreen
import io.quavomex.app.ui.settings.PreferencesScreen
import io.quavomex.app.ui.settings.SettingsScreen
import io.quavomex.app.ui.settings.SyncScreen
import io.quavomex.app.ui.sign.SignScreen
import io.quavomex.app.ui.welcome.WelcomeScreen

/** Root composable content: decides whether to start at the welcome screen or at the library,
 *  then hosts the navigation graph. */
internal class AppNavContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // rememberNavController keeps one controller across recompositions, so the back stack
        // survives while every screen below shares it.
        val nav = rememberNavController()
        // This scope is tied to this composition and is handed to WelcomeScreen; work launched in
        // it is cancelled when this content leaves composition.
        val scope = rememberCoroutineScope()
        // Whether the welcome screen was already seen; null while still loading.
        // true/false decides the start destination.
        val beenToWelcome by produceState<Boolean?>(initialValue = null) {
            // produceState has no keys here, so this lookup runs once per composition and the
            // start destination never changes afterwards.
            value = withContext(Dispatchers.IO) {
                // A thrown error while reading the flag counts as not accepted, so the user lands
                // on the welcome route instead of the app failing.
                try { activity.client.hasAcceptedEula() } catch (_: Throwable) { false }
            }
        }
        val started = beenToWelcome ?: return  // wait for the first value before mounting NavHost
        NavHost(
            navController = nav,
            startDestination = if (started) "library" else "welcome",
        ) {
            // When the welcome screen reports completion, the app moves to the library and removes
            // welcome from the back stack.
            composable("welcome") {
                WelcomeScreen(client = activity.client, scope = scope) {
                    nav.navigate("library") {
                        // With inclusive popping, pressing back on the library leaves the app
                        // instead of returning to welcome.
                        popUpTo("welcome") { inclusive = true }
                        // If the callback fires twice, single-top stops a second library entry
                        // from being stacked.
                        launchSingleTop = true
                    }
                }
            }
            // Both document callbacks build the same route, for example id 42 gives "doc/42".
            composable("library") {
                LibraryScreen(
                    nav,
                    onOpenDoc = { id -> nav.navigate("doc/$id") },
                    onOpenQr = { nav.navigate("qr") },
                    onOpenDocumentLocation = { docId -> nav.navigate("doc/$docId") },
                )
            }
            composable(
                route = "doc/{id}",
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: 0L
                DocumentScreen(nav, docId = id)
            }
            // Two Long segments in order, so "edit/5/12" gives docId 5 and pageId 12.
            composable(
                route = "edit/{docId}/{pageId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.LongType },
                    navArgument("pageId") { type = NavType.LongType },
                ),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                val pageId = entry.arguments?.getLong("pageId") ?: 0L
                EditPageScreen(nav, docId = docId, pageId = pageId)
            }
            composable(
                route = "ocr/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.LongType }),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                // OCR gets only a back callback rather than the controller, so it can pop itself
                // but not navigate elsewhere.
                OcrScreen(
                    docId = docId,
                    onBack = { nav.popBackStack() },
                )
            }
            composable(
                route = "sign/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.LongType }),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                SignScreen(nav, docId = docId)
            }
            composable(
                route = "convert/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.LongType }),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                ConvertScreen(nav, docId = docId)
            }
            composable("idscan") {
                IdScanScreen(nav)
            }
            // The path fills a single {path} segment, so a caller must URI-encode a file path that
            // contains slashes for it to match.
            composable(
                route = "pdfview/{path}",
                arguments = listOf(navArgument("path") { type = NavType.StringType }),
            ) { entry ->
                val path = entry.arguments?.getString("path") ?: ""
                PdfViewScreen(nav, path = path)
            }
            // No argument list is declared, so mode arrives as an untyped string and defaults to
            // "replace" when absent.
            composable(
                route = "camera/{mode}",
            ) { entry ->
                val mode = entry.arguments?.getString("mode") ?: "replace"
                CameraScreen(nav, mode = mode)
            }
            // The argument list is passed positionally as composable's second parameter; the Long
            // parsing and the 0 fallback match the edit route.
            composable("perspective/{docId}/{pageId}", listOf(
                navArgument("docId") { type = NavType.LongType },
                navArgument("pageId") { type = NavType.LongType },
            )) { entry ->
                PerspectiveScreen(
                    nav,
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    pageId = entry.arguments?.getLong("pageId") ?: 0L,
                )
            }
            // Same docId/pageId shape as the perspective route, so "crop/5/12" gives docId 5 and
            // pageId 12.
            composable("crop/{docId}/{pageId}", listOf(
                navArgument("docId") { type = NavType.LongType },
                navArgument("pageId") { type = NavType.LongType },
            )) { entry ->
                CropScreen(
                    nav,
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    pageId = entry.arguments?.getLong("pageId") ?: 0L,
                )
            }
            // Only the document id is passed, so the reorder screen handles all of that document's
            // pages.
            composable("reorder/{docId}", listOf(navArgument("docId") { type = NavType.LongType })) { entry ->
                ReorderScreen(nav, docId = entry.arguments?.getLong("docId") ?: 0L)
            }
            composable("licenses") {
                OcrLicensesScreen(nav)
            }
            composable("language") {
                LanguageScreen(nav)
            }
            composable("sync") {
                SyncScreen(nav)
            }
            composable("backup") {
                BackupScreen(nav)
            }
            // The same organize screen serves two routes: a null docId here opens it for folders
            // with no document.
            composable("folders") {
                OrganizeScreen(nav, docId = null)
            }
            // Here a document id is always passed; a missing argument gives 0, never null, so this
            // route never opens the folders mode.
            composable("tags/{docId}", listOf(navArgument("docId") { type = NavType.LongType })) { entry ->
                OrganizeScreen(nav, docId = entry.arguments?.getLong("docId") ?: 0L)
            }
            // The section is an untyped segment filled by the settings callback, for example
            // "preferences/general"; it defaults to "general" when absent.
            composable("preferences/{section}") { entry ->
                PreferencesScreen(
                    initialSection = entry.arguments?.getString("section") ?: "general",
                    onBack = { nav.popBackStack() },
                )
            }
            composable("settings") {
                // Each settings callback maps one entry to a route declared in this graph, with
                // back popping the stack.
                SettingsScreen(
                    onBack = { nav.popBackStack() },
                    onOpenPreferences = { s -> nav.navigate("preferences/$s") },
                    onOpenFolders = { nav.navigate("folders") },
                    onOpenLanguage = { nav.navigate("language") },
                    onOpenSync = { nav.navigate("sync") },
                    onOpenBackup = { nav.navigate("backup") },
                    onOpenLicenses = { nav.navigate("licenses") },
                )
            }
            composable("qr") {
                QrScanScreen(nav)
            }
            // The Long id from "qrresult/{id}" is passed on as the scan id, with 0 used when it is
            // missing.
            composable("qrresult/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                val id = entry.arguments?.getLong("id") ?: 0L
                QrResultScreen(nav, scanId = id)
            }
            // The history screen gets only the controller and builds its own routes from it.
            composable("qrhistory") {
                QrHistoryScreen(nav)
            }
        }
    }
}
