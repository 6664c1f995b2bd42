package io.quavomex.app

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the platform PDF renderer (native pdfium), which Robolectric lacks: it refuses every
 * file, as the platform does with one it cannot read, so the viewer goes on with PDFBox.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) { throw IOException("No platform PDF renderer") }
}
