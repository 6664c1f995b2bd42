package io.quavomex.app.ui.doc

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.KEY_BATCH_LIMIT
import io.quavomex.app.ui.settings.KEY_NAME_TEMPLATE
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.CaptureStability
import io.quavomex.app.util.EdgeSuggestions
import io.quavomex.app.util.Naming
import io.quavomex.app.util.PendingScans
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveCapturedPage(
    mode: String,
    nav: NavController,
    file: File,
    repo: LibraryRepo,
    context: Context,
    batch: Boolean,
    stability: CaptureStability,
    documentId: MutableState<Long?>,
    prefs: State<Preferences>,
    pageCount: MutableState<Int>,
    latestPage: MutableState<Long?>,
    auto: MutableState<Boolean>,
    stable: MutableState<Boolean>,
    awaitingNewDocument: MutableState<Boolean>,
    nextCapture: MutableState<Long>,
    appendId: Long?,
    showBatch: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Document-ID scan hand-off: deliver the captured file to the previous
    // screen and return immediately. The file is kept and no library page
    // is created.
    if (mode.startsWith("id-")) {
        nav.previousBackStackEntry?.savedStateHandle?.set(
            "quavomex-id-photo",
            mode.removePrefix("id-") + "|" + Uri.fromFile(file)
        )
        // This returns before the try, so the finally block's file delete and busy reset do not
        // run here.
        nav.popBackStack()
        return
    }
    try {
        try {
            // The first page creates the document; later pages attach to the
            // session id so a multi-page capture is one document.
            val docId = documentId.value ?: run {
                val name = Naming.applyTemplate(
                    prefs.value[KEY_NAME_TEMPLATE] ?: "Scan {DATE}_{TIME}"
                )
                // The new id is stored before any page is imported, so later pages attach to this
                // document.
                repo.createDocument(name).also { documentId.value = it }
            }
            // Stage the capture, run edge detection on it off the main thread,
            // then import it as a page and drop the staged copy.
            val staged = PendingScans.stage(context, file)
            val uri = Uri.fromFile(staged)
            val quad = withContext(Dispatchers.IO) { io.quavomex.app.util.Edges.detectQuad(context, uri) }
            val page = repo.capturePage(docId, uri, batch)
            staged.delete()
            // The count is re-read from the repository rather than incremented, so it matches the
            // pages actually stored.
            pageCount.value = repo.pagesNow(docId).size
            latestPage.value = page.id
            // Only a detected quad is recorded; a null result leaves no suggestion for the page.
            quad?.let { EdgeSuggestions.put(page.id, it) }
            // Enforce batch limit
            if (!CaptureSession.canCapture(pageCount.value, prefs.value[KEY_BATCH_LIMIT])) {
                // Reaching the batch limit only stops auto-capture; manual capture is not blocked
                // here.
                auto.value = false
            }
            // Keep watching; wait for a fresh window before the next page.
            stability.reset()
            stable.value = false
            awaitingNewDocument.value = true
            // The next automatic capture is allowed no sooner than 3000 ms from now;
            // elapsedRealtime is monotonic, so wall-clock changes do not shift it.
            nextCapture.value = SystemClock.elapsedRealtime() + 3000
            if (!batch) {
                // Single capture: leave the camera screen.
                finish(
                    appendId,
                    nav,
                    documentId,
                    latestPage,
                    prefs,
                    showBatch
                )
            }
        } catch (c: CancellationException) {
            // Undo a partial save even when cancelled; cancellation propagates.
            withContext(NonCancellable) {
                // The cancellation catch must come before the Exception catch, because
                // CancellationException is an Exception and would otherwise be reported as a save
                // failure instead of propagating.
                rollbackPartialSave(documentId, repo, pageCount, latestPage)
            }
            throw c
        } catch (e: Exception) {
            // Undo a partial save, then report the failure.
            withContext(NonCancellable) {
                rollbackPartialSave(documentId, repo, pageCount, latestPage)
            }
            error.value = UiLabels.format(
                context,
                "Page save failed: %1\$s. Saved pages remain in the library.",
                UiLabels.failure(context, e)
            )
        }
    } finally {
        // The captured file is always removed once the save attempt ends.
        file.delete()
        // Busy is cleared on success, failure and cancellation alike.
        busy.value = false
    }
}
