/*
 * Shows one pager page of a PDF source as a fitted bitmap, with a spinner while there is no bitmap
 * and an error message with a retry button when rendering fails. The bitmap comes from
 * ownedPdfPageBitmap inside a key block keyed by the source, a retry counter and the notes
 * version, so bumping either counter starts a fresh render that includes the page's stored notes.
 * Failures reach pageError through the fail callback, and the retry button clears it. Taps go to
 * PdfTapHandler, which shares the note-mode flag and the pending note point with the caller.
 */
package io.quavomex.app.ui.pdfview

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.quavomex.app.R
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiFormat

@Composable
internal fun PagerScope.PdfPageContent(
    pageIndex: Int,
    current: PdfSource,
    context: Context,
    pdfNotesVersion: MutableState<Int>,
    pdfNoteMode: MutableState<Boolean>,
    pdfPendingNotePoint: MutableState<Triple<Int, Float, Float>?>,
) {
    // This is held outside the key block so an error survives re-renders until retry clears it,
    // and it resets when the page or the source changes.
    val pageError = remember(pageIndex, current) { mutableStateOf<String?>(null) }
    // The retry button only ever increments this, and its value matters only as a key.
    val pageRetry = remember(pageIndex, current) { mutableStateOf(0) }
    // Reading the value here, outside key, makes this composable recompose when pdfNotesVersion
    // changes, so the new version reaches the key below.
    val notesVersionSnapshot = pdfNotesVersion.value
    // Re-render the page when the source, the retry counter or the notes change.
    val pageState = key(current, pageRetry.value, notesVersionSnapshot) {
        // The page's notes are read with the render, off the main thread, and drawn on the bitmap.
        val render = remember(current, pageIndex) {
            { current.renderPage(pageIndex, 2, PdfPageAnnotations(inkStrokes = emptyList(), notes = NotesStore.notesForPage(context, current, pageIndex))) }
        }
        val fail = remember(pageError, context) {
            { e: Exception ->
                pageError.value = UiLabels.failure(context, e)
            }
        }
        ownedPdfPageBitmap(
            identity = current,
            index = pageIndex,
            render = render,
            onError = fail,
        )
    }
    val page by pageState
    // The handler is rebuilt whenever pageState changes, so taps are mapped against the current
    // bitmap.
    val tapHandler = remember(pdfNoteMode, current, pageIndex, pageState, pdfPendingNotePoint) {
        PdfTapHandler(pdfNoteMode, current, pageIndex, pageState, pdfPendingNotePoint)
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            // A tap in note mode becomes a pending note at its page points (PdfTapHandler maps it
            // through the fitted bitmap), the unit the notes are stored and drawn in.
            .pointerInput(pdfNoteMode.value, pageIndex, tapHandler),
        contentAlignment = Alignment.Center,
    ) {
        // The delegated property is copied to a local so the null check smart-casts it.
        val bmp = page
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = uiFormat("Page %1\$d", pageIndex + 1),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // An error takes precedence, and the spinner shows only when there is neither an error nor
        // a bitmap.
        if (pageError.value != null) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(uiFormat("Could not render page: %1\$s", pageError.value ?: ""))
                KitSecondaryButton(
                    onClick = remember(pageError, pageRetry) { {
                        pageError.value = null
                        pageRetry.value = pageRetry.value + 1
                    } },
                    label = { Text(stringResource(R.string.pdf_retry)) },
                )
            }
        } else if (page == null) {
            CircularProgressIndicator()
        }
    }
}
