/*
 * Prepares a signature bitmap, places it on a page image and stores both. Positions are fractions
 * from 0 to 1 of the page's free space, and dragPosition and place size the signature the same
 * way, so a drag delta matches where place will draw it. Files are written under a temporary name
 * and then renamed into place.
 */
package io.quavomex.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import java.io.File
import java.io.FileNotFoundException

object Signatures {
    fun trim(source: Bitmap): Bitmap {
        // Bounds start inverted, so a bitmap with no pixel above alpha 16 leaves right at -1 and
        // fails the require.
        var left = source.width
        var top = source.height
        var right = -1
        var bottom = -1
        val pixels = IntArray(source.width)
        for (y in 0 until source.height) {
            source.getPixels(pixels, 0, source.width, 0, y, source.width, 1)
            pixels.forEachIndexed { x, color ->
                if (Color.alpha(color) > 16) {
                    left = minOf(left, x)
                    right = maxOf(right, x)
                    top = minOf(top, y)
                    bottom = maxOf(bottom, y)
                }
            }
        }
        require(right >= left && bottom >= top) { "Draw or type a signature first" }
        return Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1)
    }

    fun crop(source: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Bitmap {
        require(
            listOf(left, top, right, bottom).all { !it.isInfinite() && !it.isNaN() && it in 0f..1f } &&
                right > left && bottom > top
        ) { "Invalid signature crop" }
        // Each side keeps at least one pixel: on a 200-pixel-wide source, left 0.1 and right
        // 0.1005 give x 20, and exclusiveRight is raised to 21.
        val x = (source.width * left).toInt().coerceIn(0, source.width - 1)
        val y = (source.height * top).toInt().coerceIn(0, source.height - 1)
        val exclusiveRight = (source.width * right).toInt().coerceIn(x + 1, source.width)
        val exclusiveBottom = (source.height * bottom).toInt().coerceIn(y + 1, source.height)
        return Bitmap.createBitmap(source, x, y, exclusiveRight - x, exclusiveBottom - y)
    }

    // Dragging by a screen delta divides by the signature's currently reachable screen travel.
    fun dragPosition(
        baseWidth: Int,
        baseHeight: Int,
        signatureWidth: Int,
        signatureHeight: Int,
        viewWidth: Float,
        viewHeight: Float,
        x: Float,
        y: Float,
        width: Float,
        dx: Float,
        dy: Float
    ): PointF {
        val scale = minOf(viewWidth / baseWidth, viewHeight / baseHeight)
        val ratio = signatureHeight.toFloat() / signatureWidth
        // Width is held to 10 to 80 percent of the base and is reduced if the height would
        // overflow it: on a 1000x500 base, width 0.5 and ratio 2 give min(500, 250) = 250 wide and
        // 500 high.
        val signatureWidth = minOf(baseWidth * width.coerceIn(0.1f, 0.8f), baseHeight / ratio)
        val signatureHeight = signatureWidth * ratio
        // These are free travel distances in view pixels, so a delta equal to freeX moves x from 0
        // to 1; an axis the signature fills keeps its position, which avoids dividing by zero.
        val freeX = (baseWidth - signatureWidth) * scale
        val freeY = (baseHeight - signatureHeight) * scale
        return PointF(
            if (freeX > 0f) (x + dx / freeX).coerceIn(0f, 1f) else x,
            if (freeY > 0f) (y + dy / freeY).coerceIn(0f, 1f) else y
        )
    }

    fun place(base: Bitmap, signature: Bitmap, x: Float, y: Float, width: Float): Bitmap {
        val output = base.copy(Bitmap.Config.ARGB_8888, true)
        require(listOf(x, y, width).all { !it.isInfinite() && !it.isNaN() }) { "Invalid signature placement" }
        val ratio = signature.height.toFloat() / signature.width
        val signatureWidth = minOf(base.width * width.coerceIn(0.1f, 0.8f), base.height / ratio)
        val signatureHeight = signatureWidth * ratio
        // A position of 1 puts the signature against the right or bottom edge.
        val left = x.coerceIn(0f, 1f) * (base.width - signatureWidth)
        val top = y.coerceIn(0f, 1f) * (base.height - signatureHeight)
        Canvas(output).drawBitmap(
            signature,
            null,
            RectF(left, top, left + signatureWidth, top + signatureHeight),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
        return output
    }

    fun save(bitmap: Bitmap, directory: File): File {
        directory.mkdirs()
        val output = File(directory, "signature_${System.nanoTime()}.png")
        // The pending file is deleted in finally, so after a successful rename that delete finds
        // nothing.
        val temp = File(directory, ".${output.name}.pending")
        try {
            temp.outputStream().use {
                require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "Cannot save signature" }
            }
            require(temp.renameTo(output)) { "Cannot publish signature template" }
        } finally {
            temp.delete()
        }
        return output
    }

    @Throws(FileNotFoundException::class)
    fun writePage(bitmap: Bitmap, file: File) {
        // Publishing to a temporary name first keeps the page recoverable if compression fails.
        val temp = File(file.parentFile, file.name + ".new")
        try {
            temp.outputStream().use {
                // A failed compress throws before file itself is written, and the .new copy is
                // then removed in finally.
                require(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) { "Cannot save signed page" }
            }
            require(temp.renameTo(file)) { "Cannot replace page" }
        } finally {
            temp.delete()
        }
    }
}
