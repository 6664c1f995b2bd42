/*
 * Finds a document outline in an image. A reduced copy is decoded, edge detection proposes
 * corners, and the result is kept only if it passes the shape and coverage checks.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import android.graphics.PointF
import android.net.Uri
import io.quavomex.app.util.EdgeDetect
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.util.PerspectiveCrop
import java.util.concurrent.CancellationException

internal suspend fun detectQuad(context: Context, sourceUri: Uri): List<PointF>? {
    val probe = ImageDecode.read(context, sourceUri, 1200)
    return try {
        usableQuad(EdgeDetect.detect(probe))
    } catch (e: Exception) {
        // Coroutine cancellation must propagate, while any other failure just means no quad.
        if (e is CancellationException) throw e
        null
    } finally {
        // The probe bitmap is recycled on every path, including errors and cancellation.
        probe.recycle()
    }
}

/** A quad is usable when it is a valid quadrilateral covering 15–98% of the frame. */
internal fun usableQuad(quad: List<PointF>?): List<PointF>? {
    if (quad == null || quad.size != 4 || !PerspectiveCrop.valid(quad)) return null
    val area = EdgeDetect.area(quad)
    // Area 0.5 passes, while 0.1 or 0.99 returns null.
    return if (area in 0.15f..0.98f) quad else null
}
