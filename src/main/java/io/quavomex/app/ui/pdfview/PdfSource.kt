/*
 * Opens a PDF file and renders its pages to bitmaps, using the platform PdfRenderer when it can
 * and PDFBox otherwise. open checks the file with PdfLimits and tries the native renderer only
 * when the password is empty. If that fails, or the page count is outside 1 to 1000, it loads the
 * file with PDFBox instead. open builds each instance with just one of the two backends, and
 * count, render, pagePoints and close use whichever is set. render, pagePoints and close
 * synchronize on the instance because the platform renderer allows only one open page at a time.
 */
package io.quavomex.app.ui.pdfview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import io.quavomex.app.util.PdfLimits
import java.io.Closeable
import java.io.File
import kotlin.math.max

internal class PdfSource(
    private val native: PdfRenderer?,
    private val fallback: PDDocument?,
    val spec: PdfSpec,
) : Closeable {
    val count: Int get() = native?.pageCount ?: fallback?.numberOfPages ?: 0

    @Synchronized
    fun render(index: Int, maxScale: Float = 2f): Bitmap = native?.openPage(index)?.use {
        // Caps the scale at maxScale (2x) and the longest side at 2048 px. A 612x792 page gives scale 2 and a
        // 1224x1584 bitmap.
        val scale = minOf(maxScale, 2048f / max(it.width, it.height))
        // Each side is kept to at least 1 px, so a tiny or degenerate page still yields a valid
        // bitmap.
        Bitmap.createBitmap(
            max((it.width * scale).toInt(), 1),
            max((it.height * scale).toInt(), 1),
            Bitmap.Config.ARGB_8888
        ).also { bitmap ->
            try {
                // The bitmap is filled white before drawing so areas the page leaves transparent
                // show as paper. On failure it is recycled before the error is rethrown, so the
                // pixels are not held until garbage collection.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            } catch (throwable: Throwable) {
                bitmap.recycle()
                throw throwable
            }
        }
    } ?: run {
        val document = requireNotNull(fallback)
        val box = document.getPage(index).cropBox
        // The fallback asks PdfLimits for a DPI from the crop box in points, passing 50 ×
        // maxScale, which is 100 at the default 2x.
        val dpi = PdfLimits.dpi(box.width, box.height, 50f * maxScale)
        PDFRenderer(document).apply { isSubsamplingAllowed = true }.renderImageWithDPI(index, dpi)
    }

    /** The page at up to [scale] pixels a point, with the notes and ink strokes drawn on it at their page points. */
    fun renderPage(index: Int, scale: Int, annotations: PdfPageAnnotations): Bitmap {
        val page = render(index, scale.toFloat())
        val (width, height) = pagePoints(index)
        // A Canvas can only draw on a mutable bitmap, so an immutable result is copied and the
        // original recycled.
        val bitmap = if (page.isMutable) page else page.copy(Bitmap.Config.ARGB_8888, true).also { page.recycle() }
        // The scale is bitmap pixels per page point on each axis; for example, a 1224 px wide
        // bitmap of a 612 pt page gives 2.
        annotations.draw(Canvas(bitmap), bitmap.width / width, bitmap.height / height)
        return bitmap
    }

    @Synchronized
    fun pagePoints(index: Int): Pair<Float, Float> = native?.openPage(index)?.use {
        it.width.toFloat() to it.height.toFloat()
    } ?: run {
        val page = requireNotNull(fallback).getPage(index)
        page.cropBox.width to page.cropBox.height
    }

    @Synchronized
    override fun close() {
        native?.close()
        fallback?.close()
    }

    companion object {
        fun open(file: File, password: String): PdfSource {
            PdfLimits.check(file)
            if (password.isEmpty()) {
                var descriptor: ParcelFileDescriptor? = null
                var renderer: PdfRenderer? = null
                try {
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    renderer = PdfRenderer(descriptor)
                    // A renderer that opens but reports 0 or more than 1000 pages is closed, and
                    // the file is retried with PDFBox.
                    if (renderer.pageCount in 1..1000) return PdfSource(renderer, null, PdfSpec.of(file, password))
                    renderer.close()
                } catch (firstError: Exception) {
                    try {
                        // PdfRenderer owns its descriptor and closes it, so the descriptor is
                        // closed directly only when the renderer was never built.
                        renderer?.close() ?: descriptor?.close()
                    } catch (_: Exception) {
                    }
                }
            }
            // Every native failure and every non-empty password ends up here. Load or password
            // errors from PDFBox propagate to the caller.
            val document = PDDocument.load(file, password, PdfLimits.memory(file.parentFile))
            if (document.numberOfPages !in 1..1000) {
                document.close()
                throw IllegalStateException("PDF must have 1 to 1000 pages")
            }
            return PdfSource(null, document, PdfSpec.of(file, password))
        }
    }
}
