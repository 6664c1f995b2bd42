package io.quavomex.app.ui.library

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.Naming
import io.quavomex.app.util.PendingScans

/**
 * Stages the captured pages, imports them into a new document, then opens it.
 *
 * If the import fails, a document that got no pages is removed again, the
 * staged copies left are deleted and a single toast reports the failure.
 */
suspend fun importCapturedPages(
    uris: List<Uri>,
    repo: LibraryRepo,
    nav: NavController,
    context: Context,
    nameTemplate: State<String>,
) {
    // Stage every capture to a local file before importing it.
    val staged = uris.map { PendingScans.stageUri(context, it) }
    val name = Naming.applyTemplate(nameTemplate.value)
    // Staging runs before this line, so a staging failure propagates and leaves no empty document
    // behind.
    val docId = repo.createDocument(name)
    // Once the document exists, failures are not rethrown: orphan documents are
    // cleaned up, a toast is shown once, and the function returns.
    try {
        staged.forEach { file ->
            val pageUri = Uri.fromFile(file)
            // The flag is true only when more than one page was captured.
            repo.addCapturedPage(
                docId,
                pageUri,
                staged.size > 1,
            )
            // Delete the staged copy once it has been imported.
            file.delete()
        }
        // Reached only after every page is imported; any failure skips navigation.
        nav.navigate("doc/$docId")
    } catch (e: Exception) {
        // Keeps a partially filled document: with 2 of 3 pages saved, those 2 stay.
        if (repo.pagesNow(docId).isEmpty()) {
            // Remove the document if no page was saved into it.
            repo.documentsNow().firstOrNull { it.id == docId }
                ?.let { partial -> repo.deleteDocument(partial) }
        }
        // The staged copies of the failed page and the pages after it are not imported, so start-up
        // recovery must not import them later either.
        staged.forEach { it.delete() }
        Toast.makeText(
            context,
            UiLabels.format(
                context,
                "Capture import stopped: %1\$s. Any saved pages remain in your library.",
                UiLabels.failure(context, e),
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
