/*
 * Renders a text button that cancels the note prompt by clearing both the pending tap position and
 * the typed text, so a later tap starts a fresh note with an empty field.
 */
package io.quavomex.app.ui.pdfview

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.quavomex.app.ui.settings.uiLabel

@Composable
internal fun PdfCancelNoteButton(
    pendingNote: MutableState<Triple<Int, Float, Float>?>,
    noteText: MutableState<String>,
) {
    TextButton(
        onClick = remember<() -> Unit> {
            {
                pendingNote.value = null
                noteText.value = ""
            }
        },
    ) {
        PdfNoteCancelLabel()
    }
}

@Composable
internal fun PdfNoteCancelLabel() = Text(uiLabel("Cancel"))
