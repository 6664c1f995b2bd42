/*
 * Builds one export string from a list of pages, in list order. Each page's text comes from a
 * pending edit, from cached OCR text or from the recognize callback. Pages are separated by blank
 * lines, and when there are two or more pages, each gets a header line from pageLabel.
 */
package io.quavomex.app.ocr

import io.quavomex.app.data.db.PageEntity
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

internal object OcrTextExport {
    /**
     * Carries the 1-based number of the page whose recognition failed, wrapping the original
     * exception.
     */
    class PageFailure(val number: Int, cause: Exception) : Exception(cause)

    suspend fun collect(
        pages: List<PageEntity>,
        script: String?,
        editedPageId: Long?,
        editedText: String?,
        pageLabel: (Int) -> String,
        recognize: suspend (PageEntity, String?) -> String,
    ): String {
        require(pages.isNotEmpty()) { "No pages to export" }
        require(pages.size <= 1000) { "OCR export supports up to 1000 pages" }
        val output = StringBuilder()
        pages.forEachIndexed { index, page ->
            coroutineContext.ensureActive()
            // The edit overrides a page only when editedPageId and editedText are both non-null
            // and the id matches.
            val text = if (editedPageId != null && page.id == editedPageId && editedText != null) {
                editedText
            } else {
                val cached = page.ocrText
                // Cached text is reused when the requested script is "Auto" or equals the script
                // it was recognized with, so a null script matches only a null ocrScript.
                if (cached != null && (script == "Auto" || page.ocrScript == script)) {
                    cached
                } else {
                    try {
                        recognize(page, script)
                    } catch (e: Exception) {
                        // Cancellation is rethrown untouched rather than reported as a page
                        // failure.
                        if (e is CancellationException) throw e
                        throw PageFailure(index + 1, e)
                    }
                }
            }
            coroutineContext.ensureActive()
            if (index > 0) output.append("\n\n")
            if (pages.size > 1) output.append("--- ${pageLabel(index + 1)} ---\n")
            output.append(text)
        }
        return output.toString()
    }
}
