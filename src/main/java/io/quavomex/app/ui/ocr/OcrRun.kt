package io.quavomex.app.ui.ocr

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ocr.OcrEditQueue
import io.quavomex.app.ocr.OcrTool
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the text of page [index] in the chosen script. Unless [recognizeAgain] asks for a new recognition,
 * text already known for the page (edited here, or saved with that script, or any saved text for
 * "Auto" or when no script is chosen) is shown as it is. Otherwise the page is recognized and its
 * text saved to the page through the edit queue.
 */
internal fun runOcr(
    drafts: MutableMap<Pair<Long, String?>, Pair<PageEntity, String>>,
    scope: CoroutineScope,
    pages: State<List<PageEntity>>,
    script: MutableState<String?>,
    generation: MutableState<Int>,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    editQueue: OcrEditQueue,
    context: Context,
    repo: LibraryRepo,
    index: Int,
    recognizeAgain: Boolean = false,
) {
    val page = pages.value.getOrNull(index) ?: return
    val language = script.value
    // A newer request drops the result of a recognition still running for an older one.
    val request = generation.value + 1
    generation.value = request
    busy.value = false
    error.value = null
    // A draft is only shown while the page still has the image, filter and rotation it was made from.
    val draft = drafts[page.id to language]?.takeIf { it.first.copy(ocrText = page.ocrText, ocrScript = page.ocrScript) == page }
    val known = draft?.second
        ?: page.ocrText?.takeIf { language == null || language == OcrTool.AUTO || page.ocrScript == language }
    if (language == null || (!recognizeAgain && known != null)) {
        text.value = known.orEmpty()
        return
    }
    busy.value = true
    scope.launch {
        try {
            val result = recognizeOcrPage(context, page, language)
            if (generation.value != request) return@launch
            text.value = result
            drafts[page.id to language] = page to result
            editQueue.submit { repo.setPageOcr(page, result, language) }.await()
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            if (generation.value == request) {
                error.value = UiLabels.format(context, "OCR failed: %1\$s", UiLabels.failure(context, cause))
            }
        } finally {
            if (generation.value == request) busy.value = false
        }
    }
}
