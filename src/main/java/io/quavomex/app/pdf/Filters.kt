/*
 * Makes a filtered copy of a page bitmap by combining the named filter, optional desaturation and
 * a brightness/contrast stage into one ColorMatrix. The source is then drawn through that matrix
 * onto a new ARGB_8888 bitmap. The user brightness and contrast stage is applied after the filter.
 */
package io.quavomex.app.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/** Color filters applied to page bitmaps, with optional brightness and contrast. */
object Filters {
    /**
     * Any name not listed leaves the matrix as identity in apply, and label shows it as
     * "Original".
     */
    val ALL = listOf("original", "auto", "bw", "bw2", "gray", "lighten", "polish")
    fun label(f: String) = when (f) {
        "polish" -> "Polish"; "bw" -> "B&W"; "bw2" -> "B&W 2"
        "auto" -> "Auto"; "gray" -> "Gray"; "lighten" -> "Lighten"; else -> "Original"
    }

    fun apply(src: Bitmap, filter: String, brightness: Float = 0f, contrast: Float = 1f): Bitmap {
        // Returns the src object itself, not a copy, when nothing would change.
        if (filter == "original" && brightness == 0f && contrast == 1f) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cm = ColorMatrix()
        when (filter) {
            "polish" -> { val t = (1f - 1.25f) * 128f
                val sat = ColorMatrix().apply { setSaturation(1.25f) }
                cm.set(ColorMatrix(floatArrayOf(1.25f,0f,0f,0f,t, 0f,1.25f,0f,0f,t, 0f,0f,1.25f,0f,t, 0f,0f,0f,1f,0f)))
                cm.postConcat(sat)
            }
            "bw" -> { val c = 1.6f; val t = (1f - c) * 128f
                cm.set(ColorMatrix(floatArrayOf(c,0f,0f,0f,t, 0f,c,0f,0f,t, 0f,0f,c,0f,t, 0f,0f,0f,1f,0f)))
            }
            "bw2" -> { val c = 2.2f; val t = (1f - c) * 128f + 18f
                cm.set(ColorMatrix(floatArrayOf(c,0f,0f,0f,t, 0f,c,0f,0f,t, 0f,0f,c,0f,t, 0f,0f,0f,1f,0f)))
            }
            "auto" -> { val c = 1.12f; val t = (1f - c) * 128f + 8f
                cm.set(ColorMatrix(floatArrayOf(c,0f,0f,0f,t, 0f,c,0f,0f,t, 0f,0f,c,0f,t, 0f,0f,0f,1f,0f)))
                val s = ColorMatrix(); s.setSaturation(1.08f); cm.postConcat(s)
            }
            "gray" -> cm.setSaturation(0f)
            "lighten" -> cm.set(ColorMatrix(floatArrayOf(1.15f,0f,0f,0f,22f, 0f,1.15f,0f,0f,22f, 0f,0f,1.15f,0f,22f, 0f,0f,0f,1f,0f)))
        }
        if (filter == "bw" || filter == "bw2") {
            // Desaturate before the contrast step so the B&W filters output neutral gray.
            val neutral = ColorMatrix(); neutral.setSaturation(0f); cm.preConcat(neutral)
        }
        if (brightness != 0f || contrast != 1f) {
            // Contrast scales around mid-gray (128), brightness shifts the result.
            val c = contrast; val t = (1f - c) * 128f + brightness
            // With contrast 1 and brightness 20, this stage adds 20 to each channel of the
            // already-filtered color.
            cm.postConcat(ColorMatrix(floatArrayOf(c,0f,0f,0f,t, 0f,c,0f,0f,t, 0f,0f,c,0f,t, 0f,0f,0f,1f,0f)))
        }
        paint.colorFilter = ColorMatrixColorFilter(cm)
        // The output has the source's size, so drawing at 0,0 passes every pixel through the
        // filter, and the last matrix row keeps alpha unchanged.
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }
}
