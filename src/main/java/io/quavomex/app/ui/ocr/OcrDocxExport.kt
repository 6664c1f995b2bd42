/*
 * Writes all the OCR text into a new .docx in the document's export directory, named with nanoTime
 * so repeated exports get separate files, and returns that file.
 */
package io.quavomex.app.ui.ocr

import android.content.Context
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.Docx
import io.quavomex.app.util.ExportStore
import java.io.File

internal fun exportOcrDocx(context: Context, docId: Long, all: String): File {
    val out = File(
        ExportStore.documentDirectory(context, docId),
        "ocr_${System.nanoTime()}.docx",
    )
    Docx.write(all, UiLabels.text(context, "Quavomex OCR export"), out)
    return out
}
