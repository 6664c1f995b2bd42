package io.quavomex.app.ui.library

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.navigation.NavController
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.PdfLimits

/**
 * Copies the picked PDF via [PdfLimits.copySource] and opens the copy in the PDF viewer
 * route; shows a toast if anything fails.
 */
class PdfImport(
    private val context: Context,
    private val uri: Uri,
    private val nav: NavController,
) {
    suspend fun importPdf() {
        try {
            // Any failure while copying skips navigation and shows the toast instead.
            val file = PdfLimits.copySource(context, uri)
            // The path is encoded so its slashes stay inside one route argument instead of
            // splitting the route.
            nav.navigate("pdfview/${Uri.encode(file.absolutePath)}")
        } catch (error: Exception) {
            Toast.makeText(
                context,
                UiLabels.format(context, "PDF import failed: %1\$s", UiLabels.failure(context, error)),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
