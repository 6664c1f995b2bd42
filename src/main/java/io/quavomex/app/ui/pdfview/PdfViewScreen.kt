package io.quavomex.app.ui.pdfview

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.PdfImport
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Coroutine body that runs the page render and stores the bitmap in the shared holder.
private fun renderInto(rendered: Ref.ObjectRef<Bitmap?>, render: () -> Bitmap): suspend CoroutineScope.() -> Unit = {
    rendered.element = render()
}

/** Shows a PDF page by page. If it cannot be opened, the error is shown together with a
 *  password field to retry. In note mode a tap on a page opens a prompt for a text note
 *  at that position. */
@Composable
fun PdfViewScreen(nav: NavController, path: String) {
    val file = remember(path) { File(path) }
    // Keyed on path so a different file starts without the previous source.
    val sourceState = remember(path) { mutableStateOf<PdfSource?>(null) }
    var source by sourceState
    var error by remember { mutableStateOf<String?>(null) }

    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var attempt by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    var importing by remember { mutableStateOf(false) }
    var importError by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    val savingNote = remember { mutableStateOf(false) }

    val noteModeState = remember { mutableStateOf(false) }
    var noteMode by noteModeState
    // Holds the page index and the tap's page points from PdfTapHandler. A non-null value shows
    // the prompt.
    val pendingNoteState = remember { mutableStateOf<Triple<Int, Float, Float>?>(null) }
    var pendingNote by pendingNoteState
    val noteText = remember { mutableStateOf("") }
    // Bumped after a note has been saved so the pages reload their notes.
    val notesVersion = remember { mutableStateOf(0) }
    val noteErrorState = remember { mutableStateOf<String?>(null) }
    val noteError by noteErrorState
    val context = LocalContext.current

    // Open off the main thread; a source that was opened but not handed over is closed again.
    LaunchedEffect(path, attempt) {
        // Reset before each attempt so an earlier error is not shown while the new attempt loads.
        loading = true
        error = null
        var opened: PdfSource? = null
        try {
            withContext(Dispatchers.IO) {
                opened = PdfSource.open(file, password)
            }
            source = opened
            // Clearing the local hands ownership to source, so the finally block no longer closes
            // a source that is now on screen.
            opened = null
        } catch (e: Exception) {
            // Cancellation is rethrown rather than shown, so leaving the screen or starting a new
            // attempt never surfaces as an open error.
            if (e is CancellationException) throw e
            error = UiLabels.failure(context, e)
        } finally {
            // Non-null here only if opening succeeded but the hand-over did not happen, for
            // example when the effect was cancelled during the switch back from the IO dispatcher.
            opened?.close()
            loading = false
        }
    }

    DisposableEffect(source) {
        // The current source is captured so that disposal closes this instance, not whatever
        // source holds later. A new source, a changed path or leaving the screen closes the old
        // one.
        PdfSourceDisposer(source)
    }

    Scaffold(
        topBar = {
            KitMobileHeader(
                title = { Text(file.name) },
                navigationIcon = {
                    TextButton({ nav.popBackStack() }) { Text(uiLabel("Back")) }
                },
                actions = {
                    TextButton({
                        // Toggling note mode in either direction drops a pending prompt, so a tap
                        // from the previous mode cannot open it.
                        noteMode = !noteMode
                        pendingNote = null
                    }, enabled = source != null) { Text(uiLabel(if (noteMode) "Done" else "Add note")) }
                    TextButton({
                        importing = true
                        importError = null
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { PdfImport.document(context, LibraryRepo(context), file, password) }
                                // The screen is left only after the import succeeded. On failure
                                // it stays and importError is shown.
                                nav.popBackStack()
                            } catch (e: Exception) {
                                // Cancellation is rethrown so it is not reported as an import
                                // failure.
                                if (e is CancellationException) throw e
                                importError = UiLabels.failure(context, e)
                            } finally {
                                importing = false
                            }
                        }
                    }, enabled = source != null && !importing) { Text(uiLabel("Import")) }
                },
            )
        },
    ) { pad ->
        if (loading) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returns early so no page UI is built while a source is being opened.
            return@Scaffold
        }
        val s = source
        if (s == null) {
            Column(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(uiFormat("Could not open PDF: %1\$s", error ?: uiLabel("Unknown error")), color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.ui_9201632f87))
                KitInput(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(uiLabel("Password")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Incrementing attempt restarts the open effect with the password typed so far.
                KitButton({ attempt++ }, Modifier.fillMaxWidth()) { Text(uiLabel("Open")) }
            }
            return@Scaffold
        }

        val pager = rememberPagerState(pageCount = { s.count })
        Column(Modifier.padding(pad).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            noteError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }

            if (noteMode) {
                Text(
                    uiLabel("Tap the page where the note should go"),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            pendingNote?.let { pending ->
                AlertDialog(
                    onDismissRequest = { if (!savingNote.value) { pendingNote = null; noteText.value = "" } },
                    title = { Text(stringResource(R.string.ui_e680810c57)) },
                    text = { PdfNoteTextField(noteText) },
                    confirmButton = {
                        PdfSaveNoteButton(scope, file, pending, sourceState, context, noteText, savingNote, noteErrorState,
                            passwordState, notesVersion, noteModeState, pendingNoteState)
                    },
                    dismissButton = { PdfCancelNoteButton(pendingNoteState, noteText) },
                )
            }

            importError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }

            // The pager index is 0-based. Index 0 of 12 pages shows "Page 1 of 12".
            Text(uiFormat("Page %1\$d of %2\$d", pager.currentPage + 1, s.count), modifier = Modifier.padding(horizontal = 16.dp))
            VerticalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                PdfPageContent(page, s, context, notesVersion, noteModeState, pendingNoteState)
            }
        }
    }
}

/** Renders a page off the main thread, keyed by the given identity and page index. The
 *  bitmap is recycled when the key changes or the caller leaves the composition; render
 *  failures are passed to [onError]. */
@Composable
fun ownedPdfPageBitmap(
    identity: Any,
    index: Int,
    render: () -> Bitmap,
    onError: (Exception) -> Unit,
): State<Bitmap?> =
    key(identity, index) {
        produceState<Bitmap?>(null, index, identity) {
            val rendered = Ref.ObjectRef<Bitmap?>()
            try {
                withContext(Dispatchers.IO, renderInto(rendered, render))
                value = rendered.element
                // Keeps the producer suspended while the bitmap is displayed, so the finally block
                // runs only when the key changes or the caller leaves the composition.
                awaitDispose { }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A failure that arrives after cancellation is turned back into cancellation here,
                // so onError is not called for a page that is no longer shown.
                currentCoroutineContext().ensureActive()
                onError(e)
            } finally {
                // Recycles on every exit path: after disposal, after a failure, or when
                // cancellation arrives after render returned but before the value was published.
                // The isRecycled check avoids recycling twice.
                rendered.element?.takeIf { !it.isRecycled }?.recycle()
            }
        }
    }
