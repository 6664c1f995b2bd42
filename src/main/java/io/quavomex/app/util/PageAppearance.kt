/*
 * Rotates and filters page bitmaps, either from a bitmap the caller holds or by decoding a page's
 * image file with its saved rotation and filter. Both methods track the bitmaps they create in a
 * set and recycle them in finally, except the one returned, so intermediates are freed even when a
 * step throws.
 */
package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.pdf.Filters
import java.io.File

object PageAppearance {
    /** Applies a rotation and filter in an intermediate-recycling-safe order. */
    fun edit(source: Bitmap, rotation: Int, filter: String, brightness: Float = 0f, contrast: Float = 1f): Bitmap {
        val intermediates = mutableSetOf<Bitmap>()
        var current = source
        try {
            if (rotation != 0) {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                // Only a new bitmap is tracked, so the caller's source is never recycled here.
                current = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                                    .also { if (it !== source) intermediates += it }
            }
            val filtered = Filters.apply(current, filter, brightness, contrast)
                .also { if (it !== source) intermediates += it }
            // With rotation 90 and a new filtered copy, only the rotated copy is recycled.
            intermediates -= filtered
            return filtered
        } finally { intermediates.forEach { if (!it.isRecycled) it.recycle() } }
    }
    /** Decodes the page image and applies its stored rotation and filter, recycling intermediates. */
    fun read(context: Context, page: PageEntity, maxDimension: Int): Bitmap {
        val intermediates = mutableSetOf<Bitmap>()
        try {
            val source = ImageDecode.read(context, Uri.fromFile(File(page.imagePath)), maxDimension)
            intermediates += source
            val rotated = if (page.rotation == 0) source else {
                val matrix = Matrix().apply { postRotate(page.rotation.toFloat()) }
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                    .also { intermediates += it }
            }
            // Removing the result after adding it spares it even when the filter returns source or
            // rotated itself.
            return Filters.apply(rotated, page.filter).also { intermediates += it; intermediates -= it }
        } finally { intermediates.forEach { if (!it.isRecycled) it.recycle() } }
    }
}
