/*
 * Downloads an extra OCR model while showing progress through Compose state, then reruns
 * recognition on the current page only if nothing has changed during the wait. The generation and
 * the page id are saved before the download and compared afterwards, together with the script, so
 * a download that finishes late cannot overwrite text for another page or request.
 */
package io.quavomex.app.ui.ocr

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ocr.ExtraOcr
import io.quavomex.app.ocr.OcrEditQueue
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun ocrModelDownloadAndRun(
    context: Context,
    model: ExtraOcr.Model,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    downloadProgress: MutableFloatState,
    generation: MutableState<Int>,
    pages: State<List<PageEntity>>,
    pageIndex: MutableState<Int>,
    modelVersion: MutableIntState,
    script: MutableState<String?>,
    drafts: MutableMap<Pair<Long, String?>, Pair<PageEntity, String>>,
    scope: CoroutineScope,
    text: MutableState<String>,
    editQueue: OcrEditQueue,
    repo: LibraryRepo,
) {
    busy.value = true
    error.value = null
    downloadProgress.floatValue = 0f
    // These values are saved before the suspending download. A null page id only matches later if
    // there is still no page at that index.
    val request = generation.value
    val requestedPage = pages.value.getOrNull(pageIndex.value)?.id
    var ready = false
    try {
        ExtraOcr.download(context, model) { downloadProgress.floatValue = it }
        modelVersion.intValue++
        ready = true
    } catch (cause: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing a download error. The
        // finally block still resets busy and progress.
        if (cause is CancellationException) throw cause
        error.value = UiLabels.format(
            context,
            "Model download failed: %1\$s",
            UiLabels.failure(context, cause)
        )
    } finally {
        busy.value = false
        downloadProgress.floatValue = 0f
    }
    // Only rerun OCR if the generation, script and page are still those the download was started for.
    if (ready && generation.value == request && script.value == model.label &&
        pages.value.getOrNull(pageIndex.value)?.id == requestedPage
    ) {
        runOcr(drafts, scope, pages, script, generation, text, busy, error, editQueue, context, repo, pageIndex.value, recognizeAgain = true)
    }
}
