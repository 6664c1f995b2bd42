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

/** Root composable content: decides whether to start at the welcome screen or at the library,
 *  then hosts the navigation graph. */
internal class AppNavContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The controller is remembered across recompositions, so the back stack survives them.
        val nav = rememberNavController()
        // Work that WelcomeScreen launches in this scope is cancelled when this content leaves
        // composition.
        val scope = rememberCoroutineScope()
        // Whether the welcome screen was already seen; null while still loading.
        // true/false decides the start destination.
        val beenToWelcome by produceState<Boolean?>(initialValue = null) {
            // The client call runs on the IO dispatcher, so the main thread is not held while the
            // flag loads.
            value = withContext(Dispatchers.IO) {
                // Any failure reading the flag counts as not accepted, so the app starts at the
                // welcome screen instead of crashing.
                try { activity.client.hasAcceptedEula() } catch (_: Throwable) { false }
            }
        }
        // Until the flag arrives nothing is drawn, so the start destination below is chosen only
        // once, from a real value.
        val started = beenToWelcome ?: return  // wait for the first value before mounting NavHost
        NavHost(
            navController = nav,
            startDestination = if (started) "library" else "welcome",
        ) {
            composable("welcome") {
                WelcomeScreen(client = activity.client, scope = scope) {
                    // Removing "welcome" from the back stack means Back from the library leaves
                    // the app. It never returns to the welcome screen.
                    nav.navigate("library") {
                        popUpTo("welcome") { inclusive = true }
                        // A second tap before the transition finishes reuses the library entry
                        // instead of stacking another one.
                        launchSingleTop = true
                    }
                }
            }
            composable("library") {
                // Opening a document and opening its location both lead to the same "doc/{id}"
                // route.
                LibraryScreen(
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
                // A missing id reaches the screen as 0.
                DocumentScreen(
                    docId = id,
                    onBack = { nav.popBackStack() },
                    onEditPage = { docId, pageId -> nav.navigate("edit/$docId/$pageId") },
                    onExtractText = { docId -> nav.navigate("ocr/$docId") },
                    onSignPage = { docId -> nav.navigate("sign/$docId") },
                    onConvert = { docId -> nav.navigate("convert/$docId") },
                )
            }
            composable(
                route = "edit/{docId}/{pageId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.LongType },
                    navArgument("pageId") { type = NavType.LongType },
                ),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                val pageId = entry.arguments?.getLong("pageId") ?: 0L
                // Saving and going back both pop a single entry, so either one returns to the
                // screen that opened the editor.
                PageEditorScreen(
                    docId = docId,
                    pageId = pageId,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack() },
                    onOpenCamera = { nav.navigate("camera/replace") },
                    onAdjustPerspective = { d, p -> nav.navigate("perspective/$d/$p") },
                    onCrop = { d, p -> nav.navigate("crop/$d/$p") },
                )
            }
            composable(
                route = "ocr/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.LongType }),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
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
                SignScreen(
                    docId = docId,
                    onBack = { nav.popBackStack() },
                )
            }
            composable(
                route = "convert/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.LongType }),
            ) { entry ->
                val docId = entry.arguments?.getLong("docId") ?: 0L
                ConvertScreen(
                    docId = docId,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("idscan") {
                IdScanScreen(
                    onBack = { nav.popBackStack() },
                )
            }
            composable(
                route = "pdfview/{path}",
                arguments = listOf(navArgument("path") { type = NavType.StringType }),
            ) { entry ->
                val path = entry.arguments?.getString("path") ?: ""
                PdfViewScreen(pdfPath = path, onBack = { nav.popBackStack() })
            }
            composable(
                route = "camera/{mode}",
            ) { entry ->
                val mode = entry.arguments?.getString("mode") ?: "replace"
                CameraScreen(
                    cropEnabled = mode == "replace",
                    onCapture = {
                        if (mode == "replace") nav.popBackStack("library", inclusive = false)
                        else nav.popBackStack()
                    },
                    onBack = { nav.popBackStack() },
                )
            }
            composable("perspective/{docId}/{pageId}") { entry ->
                PerspectiveAdjustScreen(
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    pageId = entry.arguments?.getLong("pageId") ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("crop/{docId}/{pageId}") { entry ->
                CropScreen(
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    pageId = entry.arguments?.getLong("pageId") ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("reorder/{docId}") { entry ->
                ReorderPagesScreen(
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("licenses") {
                LicensesScreen(onBack = { nav.popBackStack() })
            }
            composable("language") {
                LanguageScreen(onBack = { nav.popBackStack() })
            }
            composable("sync") {
                SyncScreen(onBack = { nav.popBackStack() })
            }
            composable("backup") {
                io.quavomex.app.ui.BackupScreen(onBack = { nav.popBackStack() })
            }
            composable("folders") {
                FoldersScreen(onBack = { nav.popBackStack() })
            }
            composable("tags/{docId}") { entry ->
                TagsScreen(
                    docId = entry.arguments?.getLong("docId") ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            // Without a section argument the preferences open at "general".
            composable("preferences/{section}") { entry ->
                PreferencesScreen(
                    initialSection = entry.arguments?.getString("section") ?: "general",
                    onBack = { nav.popBackStack() },
                )
            }
            composable("settings") {
                SettingsScreen(
                    onBack = { nav.popBackStack() },
                    onOpenPreferences = { s -> nav.navigate("preferences/$s") },
                    onOpenFolders = { nav.navigate("folders") },
                    onOpenLanguage = { nav.navigate("language") },
                    onOpenSync = { nav.navigate("sync") },
                    onOpenBackup = { nav.navigate("backup") },
                )
            }
            composable("qr") {
                QrScannerScreen(
                    onScanned = { result ->
                        result.docId?.let { nav.navigate("doc/$it") }
                    },
                    onOpenHistory = { nav.navigate("qrhistory") },
                )
            }
            composable("qrresult/{id}") { entry ->
                val id = entry.arguments?.getLong("id") ?: 0L
                QrResultScreen(
                    qrResultId = id,
                    onBack = { nav.popBackStack() },
                    onOpenDoc = { docId -> nav.navigate("doc/$docId") },
                )
            }
            composable("qrhistory") {
                QrHistoryScreen(
                    onBack = { nav.popBackStack() },
                )
            }
        }
    }
}
