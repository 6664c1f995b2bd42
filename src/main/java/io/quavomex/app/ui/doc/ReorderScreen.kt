package io.quavomex.app.ui.doc

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.rememberPagePreview
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Shows the pages of document docId as a list the user can reorder by long-press dragging or with
 * the up and down buttons; each accepted move is handed to the repository right away.
 */
@Composable
fun ReorderScreen(nav: NavController, docId: Long) {
    // Captured here so the coroutine in move() can build an error message after the composable has
    // returned.
    val context = LocalContext.current
    // Remembered so recompositions reuse one repository instead of building a new one each time.
    val repo = remember { LibraryRepo(nav.context) }
    // Starts as an empty list, so no rows show until the flow's first emission; the on-screen
    // order changes only when this flow emits again.
    val pages by repo.pages(docId).collectAsState(initial = emptyList())
    // Tied to this composition: leaving the screen cancels a running reorder, which takes the
    // CancellationException branch in move().
    val scope = rememberCoroutineScope()

    // Used both to read the font scale and to turn dp into pixels for the drag maths.
    val density = LocalDensity.current
    // Taller rows at large font scales
    val rowHeight = if (density.fontScale > 1.2f) 128.dp else 96.dp
    // Row height plus the 8.dp gap
    val rowPx = with(density) { (rowHeight + 8.dp).toPx() }

    val haptic = LocalHapticFeedback.current
    var error by remember { mutableStateOf<String?>(null) }
    // While true, move() ignores calls and both arrow buttons are disabled, so only one reorder
    // runs at a time.
    var busy by remember { mutableStateOf(false) }

    // Moves page i to position j and saves the new order; ignored while a save is running.
    fun move(i: Int, j: Int) {
        if (i == j || busy || i !in pages.indices || j !in pages.indices) return
        // Removes the page, then inserts it at j in the shortened list, so it ends up at index j.
        // For example, with [A,B,C,D], move(0, 2) gives [B,C,A,D]. The add never goes out of
        // bounds because j is a valid index of the original list.
        val swapped = pages.toMutableList().also { it.add(j, it.removeAt(i)) }
        // Set before launching so a second tap in the same frame is already rejected.
        busy = true
        // Clears a message left by an earlier failed move.
        error = null
        scope.launch {
            try {
                // The whole reordered list is passed in; nothing here updates pages locally.
                repo.reorderPages(swapped)
            } catch (e: CancellationException) {
                // Rethrown so cancellation from leaving the screen is not shown as an error; the
                // finally block still runs.
                throw e
            } catch (e: Exception) {
                // The message stays visible above the list until the next move clears it.
                error = UiLabels.failure(context, e)
            } finally {
                // Runs after success, failure or cancellation, so the buttons are always
                // re-enabled.
                busy = false
            }
        }
    }

    // Cancel only pops the back stack; it does not revert reorders that move() has already sent to
    // the repository.
    Scaffold(
        topBar = {
            KitMobileHeader(
                title = ReorderScreenLabels.title,
                navigationIcon = { TextButton(onClick = { nav.popBackStack() }, content = ReorderScreenLabels.cancel) },
                subtitle = uiLabel("Long-press and drag a row, or use the arrow buttons."),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            error?.let { Text(uiLabel(it), color = MaterialTheme.colorScheme.error) }

            // The 8.dp spacing must match the 8.dp added into rowPx, or drops land on the wrong
            // row.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by id so per-row state follows the page across swaps.
                itemsIndexed(pages, key = { _, p -> p.id }) { i, p ->
                    // Vertical drag distance in pixels since the gesture started.
                    var delta by remember { mutableStateOf(0f) }
                    var dragging by remember { mutableStateOf(false) }
                    // May be null, in which case the thumbnail box shows only its background
                    // colour.
                    val thumb = rememberPagePreview(p, 160)?.asImageBitmap()
                    // The offset is applied only while dragging. Neighbouring rows do not shift,
                    // and the row snaps into place when the list emits its new order.
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .height(rowHeight)
                            .offset { IntOffset(0, if (dragging) delta.roundToInt() else 0) }
                            // Keeps the dragged row drawn above its neighbours.
                            .zIndex(if (dragging) 1f else 0f),
                    ) {
                        // Keyed on pages and busy so the gesture block restarts and its callbacks
                        // see the current index and list.
                        Row(
                            Modifier
                                .fillMaxSize()
                                .padding(horizontal = 10.dp)
                                .pointerInput(pages, busy) {
                                    // Needing a long press first leaves ordinary vertical swipes
                                    // to scroll the LazyColumn. On release, the drop index is the
                                    // drag distance divided by rowPx, rounded. For example, with
                                    // rowPx = 208 and i = 1, a drag of 450px gives 1 + 2 = 3. A
                                    // drag of -300px from row 0 gives -1, which is clamped to 0
                                    // and then ignored by move() because i == j.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            dragging = true
                                            delta = 0f
                                        },
                                        onDragEnd = {
                                            val targetIndex = (i + (delta / rowPx).roundToInt())
                                                .coerceIn(0, pages.lastIndex.coerceAtLeast(0))
                                            dragging = false
                                            delta = 0f
                                            move(i, targetIndex)
                                        },
                                        onDragCancel = { dragging = false; delta = 0f },
                                        onDrag = { change, dragAmount ->
                                            change.consume()
                                            delta += dragAmount.y
                                        },
                                    )
                                },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A fixed-size box keeps rows aligned whether or not the preview has
                            // loaded.
                            Box(
                                Modifier.width(36.dp).height(52.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                                contentAlignment = Alignment.Center,
                            ) {
                                thumb?.let {
                                    // Fit scales the preview to the box without cropping or
                                    // changing its aspect ratio.
                                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                                }
                            }
                            // Numbered from the row's position rather than the page, so labels
                            // follow the current order.
                            Text(uiFormat("Page %1\$d", i + 1), Modifier.weight(1f))
                            // Disabled on the first row; move() would also reject index -1.
                            OutlinedButton(
                                onClick = { move(i, i - 1) },
                                modifier = Modifier.defaultMinSize(48.dp, 48.dp),
                                enabled = i > 0 && !busy,
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp),
                                content = ReorderScreenLabels.moveUp,
                            )
                            // Disabled on the last row; move() would also reject an index past the
                            // end.
                            OutlinedButton(
                                onClick = { move(i, i + 1) },
                                modifier = Modifier.defaultMinSize(48.dp, 48.dp),
                                enabled = i < pages.lastIndex && !busy,
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp),
                                content = ReorderScreenLabels.moveDown,
                            )
                        }
                    }
                }
            }
        }
    }
}
