package io.quavomex.app.ui.pdfview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF

/** What is drawn over a rendered page: ink strokes and text notes, both in page points from the top left. */
internal class PdfPageAnnotations(val inkStrokes: List<List<PointF>>, val notes: List<PdfNote>) {
    /** Draws onto a page rendered at [sx] by [sy] pixels a point. */
    fun draw(canvas: Canvas, sx: Float, sy: Float) {
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLUE; strokeWidth = 2f * sx; style = Paint.Style.STROKE }
        inkStrokes.forEach { stroke -> stroke.zipWithNext { a, b -> canvas.drawLine(a.x * sx, a.y * sy, b.x * sx, b.y * sy, ink) } }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f * sx }
        val pad = 4f * sx
        val sticker = Paint().apply { color = Color.rgb(255, 235, 59) }
        notes.forEach { note ->
            // A yellow label whose top left corner is the tapped point, the text in it.
            val x = note.x * sx; val y = note.y * sy
            canvas.drawRect(x, y, x + text.measureText(note.text) + 2 * pad, y + text.textSize + 2 * pad, sticker)
            canvas.drawText(note.text, x + pad, y + pad - text.ascent(), text)
        }
    }
}
