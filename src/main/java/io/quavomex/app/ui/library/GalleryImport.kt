package io.quavomex.app.ui.library

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.Naming

/**
 * Imports images selected from the gallery into a single new document, named from the
 * user's name template. If an import fails and the document has no pages, it is removed again.
 */
class GalleryImport(
    private val repo: LibraryRepo,
    private val uris: List<Uri>,
    private val nav: NavController,
    private val context: Context,
    private val nameTemplate: State<String>,
) {
    suspend fun importAll() {
        val template = nameTemplate.value
        // The document is created before any page so every page has an owner; a failure on any URI
        // leaves it for the cleanup below.
        val docId = repo.createDocument(Naming.applyTemplate(template))
        try {
            for (uri in uris) {
                repo.addPage(docId, uri)
            }
            nav.navigate("doc/$docId")
        } catch (error: Exception) {
            // Delete only if no page was saved, so earlier pages stay, as the toast says.
            if (repo.pagesNow(docId).isEmpty()) {
                // If no document with this id is listed, nothing is deleted.
                repo.documentsNow().firstOrNull { it.id == docId }?.let { repo.deleteDocument(it) }
            }
            Toast.makeText(
                context,
                UiLabels.format(context, "Image import stopped: %1\$s. Any saved pages remain in your library.", UiLabels.failure(context, error)),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
