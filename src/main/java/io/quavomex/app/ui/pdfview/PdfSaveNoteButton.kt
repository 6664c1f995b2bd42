package io.quavomex.app.ui.pdfview

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.quavomex.app.ui.kit.KitButton
import java.io.File
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PdfSaveNoteButton(
    scope: CoroutineScope,
    file: File,
    pending: Triple<Int, Float, Float>,
    source: MutableState<PdfSource?>,
    context: Context,
    noteText: MutableState<String>,
    savingNote: MutableState<Boolean>,
    noteError: MutableState<String?>,
    password: MutableState<String>,
    notesVersion: MutableState<Int>,
    noteMode: MutableState<Boolean>,
    pendingNote: MutableState<Triple<Int, Float, Float>?>,
) {
    KitButton(
        onClick = remember<() -> Unit>(scope, file, pending, source, context) {
            onClick@{
                val text = noteText.value.trim()
                // Whitespace-only text does nothing, and a tap while a save is running is dropped.
                if (text.isEmpty() || savingNote.value) return@onClick
                // Set before launching so a second tap before the coroutine runs is rejected too.
                savingNote.value = true
                noteError.value = null
                scope.launch {
                    pdfSaveNote(
                        context = context,
                        file = file,
                        pending = pending,
                        text = text,
                        password = password,
                        source = source,
                        notesVersion = notesVersion,
                        noteMode = noteMode,
                        noteText = noteText,
                        pendingNote = pendingNote,
                        noteError = noteError,
                        savingNote = savingNote,
                    )
                }
            }
        },
    ) {
        PdfSaveButtonLabel(savingNote)
    }
}
