package io.quavomex.app.ui.pdfview

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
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
    // Keyed on page and source, so opening another source starts with no error and a zero retry
    // count.
    val pageError = remember(pageIndex, current) { mutableStateOf<String?>(null) }
    val pageRetry = remember(pageIndex, current) { mutableStateOf(0) }
    // Reading the value during composition makes a notes change recompose this page; the snapshot
    // then serves as a render key.
    val notesVersionSnapshot = pdfNotesVersion.value
    // Re-render the page when the source, the retry counter or the notes change.
    val page by key(current, pageRetry.value, notesVersionSnapshot) {
        val render = remember(current, pageIndex) {
            { current.render(pageIndex) }
        }
        val fail = remember(pageError, context) {
            { e: Exception ->
                pageError.value = UiLabels.failure(context, e)
            }
        }
        ownedPdfPageBitmap(
            renderer = current,
            pageIndex = pageIndex,
            render = render,
            onError = fail,
        )
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(pdfNoteMode.value, pageIndex) {
                awaitEachGesture {
                    // Downs already consumed elsewhere still count, so the pager's handling does
                    // not hide taps.
                    awaitFirstDown(requireUnconsumed = false)
                    if (!pdfNoteMode.value) return@awaitEachGesture
                    // No note can be placed before a bitmap exists.
                    if (page == null) return@awaitEachGesture
                    // A cancelled gesture, such as a swipe the pager takes over, yields null and
                    // places no note.
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // Coordinates are fractions of the box, not of the fitted image, e.g. an up at
                    // x=540 in a 1080-wide box stores 0.5.
                    pdfPendingNotePoint.value = Triple(
                        pageIndex,
                        up.position.x / size.width,
                        up.position.y / size.height,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val bmp = page
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = uiFormat("Page %1\$d", pageIndex + 1),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // The error panel draws over any bitmap; the spinner shows only with neither error nor
        // bitmap.
        if (pageError.value != null) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val errMsg = pageError.value ?: ""
                Text(uiFormat("Could not render page: %1\$s", errMsg))
                KitSecondaryButton(
                    onClick = remember(pageError, pageRetry) { {
                        // Bumping the retry counter changes the render key, forcing a fresh
                        // render.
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
