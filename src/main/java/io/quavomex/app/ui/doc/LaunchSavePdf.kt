/*
 * Saves a generated PDF into a document the user picked: a coroutine copies the source file to the
 * destination Uri, then reports success or failure with a toast. The caller's busy flag and
 * pending path are cleared however the job ends.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.settings.UiLabels
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun CoroutineScope.launchSavePdf(
    context: Context,
    uri: Uri,
    source: File,
    busy: MutableState<Boolean>,
    pendingPdfPath: MutableState<String?>,
) {
    launch {
        try {
            // The stream copy runs on the IO dispatcher, and this line suspends until it finishes.
            withContext(Dispatchers.IO) { writePdf(context, uri, source) }
            Toast.makeText(
                context,
                UiLabels.text(context, "PDF saved"),
                Toast.LENGTH_SHORT,
            ).show()
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of showing a failure toast.
            if (e is CancellationException) throw e
            Toast.makeText(
                context,
                UiLabels.format(context, "Save failed: %1\$s", UiLabels.failure(context, e)),
                Toast.LENGTH_LONG,
            ).show()
        } finally {
            // This runs on success, failure and cancellation, so the busy flag and pending path
            // are always reset.
            busy.value = false
            pendingPdfPath.value = null
        }
    }
}

/** Copies the generated PDF into the picked document. */
internal fun writePdf(context: Context, uri: Uri, source: File) {
    (context.contentResolver.openOutputStream(uri) ?: error("Destination unavailable")).use { output ->
        source.inputStream().use { it.copyTo(output) }
    }
}
