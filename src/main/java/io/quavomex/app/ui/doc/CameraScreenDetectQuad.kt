package io.quavomex.app.ui.doc

import android.content.Context
import android.graphics.PointF
import android.net.Uri
import io.quavomex.app.util.EdgeDetect
import io.quavomex.app.util.ImageDecode
import java.util.concurrent.CancellationException

internal suspend fun detectQuad(context: Context, sourceUri: Uri): List<PointF>? {
    // Decode errors are outside the try, so they reach the caller.
    val probe = ImageDecode.read(context, sourceUri, 1200)
    return try {
        usableQuad(EdgeDetect.detect(probe))
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; other failures yield null.
        if (e is CancellationException) throw e
        null
    } finally {
        // Recycled on every path.
        probe.recycle()
    }
}
