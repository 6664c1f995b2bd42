/*
 * Runs the saving of a note placed by a tap. The button checks the text, marks a save in progress
 * and launches pdfSaveNote on the given scope. The label shows a spinner while savingNote is true.
 * pdfSaveNote writes the note on the IO dispatcher, then bumps notesVersion and resets the prompt
 * states, or puts the failure text in noteError. Once set, savingNote is cleared whatever the
 * outcome, which lets the next click through.
 */
package io.quavomex.app.ui.pdfview

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.quavomex.app.R
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.settings.UiLabels
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                // Whitespace-only text is ignored, and the savingNote check stops a second tap
                // from starting a parallel save while one runs.
                if (text.isEmpty() || savingNote.value) return@onClick
                // Set before launching, so a repeated tap hits the guard above even before the
                // coroutine starts.
                savingNote.value = true
                // Clears an earlier failure so it does not linger during this attempt.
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

/** Saves the note under the opened PDF's key, then ends note mode and closes the prompt. */
internal suspend fun pdfSaveNote(
    context: Context,
    file: File,
    pending: Triple<Int, Float, Float>,
    text: String,
    password: MutableState<String>,
    source: MutableState<PdfSource?>,
    notesVersion: MutableState<Int>,
    noteMode: MutableState<Boolean>,
    noteText: MutableState<String>,
    pendingNote: MutableState<Triple<Int, Float, Float>?>,
    noteError: MutableState<String?>,
    savingNote: MutableState<Boolean>,
) {
    try {
        // With no opened source nothing is saved, but the finally block still resets savingNote.
        val current = source.value ?: return
        withContext(Dispatchers.IO) {
            // The Triple from the tap handler supplies the page index as first and the page x and
            // y as second and third.
            NotesStore.addNote(context, current.spec.key, password.value.toCharArray(),
                PdfNote(current.spec.noteOrigin(pending.first), pending.second, pending.third, text, page = pending.first))
        }
        // Note mode ends and the prompt closes only after a
        // successful save; on failure the prompt keeps its
        // text and the error is shown.
        notesVersion.value++
        noteMode.value = false
        pendingNote.value = null
        noteText.value = ""
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine ends normally instead of reporting an error.
        if (e is CancellationException) throw e
        // If the scope was cancelled while the failing call ran, this throws and no error is
        // shown.
        currentCoroutineContext().ensureActive()
        noteError.value = UiLabels.failure(context, e)
    } finally {
        savingNote.value = false
    }
}

@Composable
internal fun PdfSaveButtonLabel(savingNote: MutableState<Boolean>) {
    // An 18 dp spinner replaces the text while a save runs.
    if (savingNote.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text(stringResource(R.string.ui_8a52ebe9f3))
}
