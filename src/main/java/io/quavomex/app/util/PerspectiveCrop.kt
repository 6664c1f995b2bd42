/*
 * Checks four corner points given as fractions of the image size, then warps the quadrilateral
 * they enclose into an upright rectangular bitmap. crop first runs valid, scales the corners to
 * pixels and sizes the output from the longer of each pair of opposite edges. It then maps the
 * quad onto that rectangle with a projective matrix.
 */
package io.quavomex.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

object PerspectiveCrop {
    fun valid(corners: List<PointF>): Boolean {
        // Each coordinate is a fraction of the image width or height, so it must lie within 0..1.
        if (corners.size != 4 || corners.any { it.x !in 0f..1f || it.y !in 0f..1f }) return false
        // Cross product at each corner; all must be positive for a clockwise, non-crossing quad.
        val cross = corners.indices.map { i ->
            val a = corners[i]
            val b = corners[(i + 1) % 4]
            val n = corners[(i + 2) % 4]
            (b.x - a.x) * (n.y - b.y) - (b.y - a.y) * (n.x - b.x)
        }
        // The small positive threshold also rejects nearly collinear corners, not only reversed or
        // crossing ones.
        return cross.all { it > 0.002f }
    }

    fun crop(source: Bitmap, corners: List<PointF>): Bitmap {
        require(valid(corners)) { "Choose four clockwise corners without crossing edges" }
        val p = corners.map { PointF(it.x * source.width, it.y * source.height) }
        // Width is the longer of the top and bottom edges; edges of 800 and 760 px give 800,
        // capped at twice the source width.
        val w = max(hypot((p[0].x - p[1].x).toDouble(), (p[0].y - p[1].y).toDouble()),
            hypot((p[3].x - p[2].x).toDouble(), (p[3].y - p[2].y).toDouble())).toFloat().roundToInt()
            .coerceIn(1, source.width * 2)
        val h = max(hypot((p[0].x - p[3].x).toDouble(), (p[0].y - p[3].y).toDouble()),
            hypot((p[1].x - p[2].x).toDouble(), (p[1].y - p[2].y).toDouble())).toFloat().roundToInt()
            .coerceIn(1, source.height * 2)
        val matrix = Matrix()
        // Corners map in order to the output's top-left, top-right, bottom-right and bottom-left.
        if (!matrix.setPolyToPoly(
                p.flatMap { listOf(it.x, it.y) }.toFloatArray(), 0,
                floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat()), 0, 4
            )
        ) throw IllegalArgumentException("Cannot correct these corners")
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            // The white fill stays under any output pixels that the warped source does not cover.
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        return out
    }
}
