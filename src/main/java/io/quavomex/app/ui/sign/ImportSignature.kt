/*
 * Decodes the image at the URI on the IO dispatcher, trims it with Signatures.trim and stores the
 * result in selected while switching placement on. Any failure other than cancellation ends up as
 * a message in error instead of being thrown.
 */
package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.util.Signatures

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSignature(
    context: Context,
    uri: Uri,
    selected: MutableState<Bitmap?>,
    placement: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val raw = withContext(Dispatchers.IO) {
            ImageDecode.read(context, uri, 1600)
        }
        val trimmed = try {
            val result = Signatures.trim(raw)
            // trim may hand back the same bitmap; only drop the source when it made a new one
            if (result !== raw) raw.recycle()
            result
        } catch (e: Exception) {
            // When trim throws, the decoded bitmap is freed here before rethrowing, so it does not
            // leak.
            raw.recycle()
            throw e
        }
        selected.value = trimmed
        placement.value = true
    } catch (failure: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (failure is CancellationException) throw failure
        error.value = UiLabels.failure(context, failure)
    }
}
