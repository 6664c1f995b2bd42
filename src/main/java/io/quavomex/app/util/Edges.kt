package io.quavomex.app.util

import android.content.Context
import android.graphics.PointF
import android.net.Uri

/** Page edges of a stored image, as the camera screen finds them. */
object Edges {
    suspend fun detectQuad(context: Context, uri: Uri): List<PointF>? = io.quavomex.app.ui.doc.detectQuad(context, uri)
}
