/*
 * Closes a PDF source when its Compose effect is disposed; null and close exceptions are ignored.
 */
package io.quavomex.app.ui.pdfview

import androidx.compose.runtime.DisposableEffectResult

internal class PdfSourceDisposer(private val source: PdfSource?) :
    DisposableEffectResult {
    override fun dispose() {
        try {
            source?.close()
        } catch (e: Exception) {
        }
    }
}
