/*
 * Turns taps on a rendered page into a pending note position while note mode is on, mapping view
 * pixels through the fitted bitmap to page coordinates.
 */
package io.quavomex.app.ui.pdfview

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.min

internal class PdfTapHandler(
    private val noteMode: MutableState<Boolean>,
    private val current: PdfSource,
    private val index: Int,
    private val image: State<Bitmap?>,
    private val pendingNote: MutableState<Triple<Int, Float, Float>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Note mode is read when pointer input starts; when it is off, no tap detector is
        // installed.
        if (!noteMode.value) return
        detectTapGestures { tap ->
            val bmp = image.value ?: return@detectTapGestures
            // The bitmap is drawn fitted and centered; map the tap back to page coordinates.
            val bw = size.width.toFloat(); val bh = size.height.toFloat()
            // Fit scale example: a 1000×500 view showing a 500×500 bitmap gives s = min(2, 1) = 1,
            // so rw = rh = 500, dx = 250 and dy = 0, and a tap at x = 500 gives fx = 0.5.
            val s = min(bw / bmp.width, bh / bmp.height)
            val rw = bmp.width * s; val rh = bmp.height * s
            val dx = (bw - rw) / 2f; val dy = (bh - rh) / 2f
            // Taps on the margins around the drawn page are ignored.
            if (tap.x < dx || tap.x > dx + rw || tap.y < dy || tap.y > dy + rh) return@detectTapGestures
            val fx = (tap.x - dx) / rw; val fy = (tap.y - dy) / rh
            val (pw, ph) = current.pagePoints(index)
            pendingNote.value = Triple(index, fx * pw, fy * ph)
        }
    }
}
