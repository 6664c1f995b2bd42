/*
 * Runs text recognition for one document's pages. The screen keeps its state in remembered holders
 * and passes them to runOcr, which shows a page's known text or starts a recognition, and to
 * ocrModelDownloadAndRun after a model download. The generation counter is shared by recognition,
 * edits and downloads, so raising it makes any older running recognition drop its result. Edits
 * are shown at once, kept in drafts and saved through the edit queue. Copy, share and Word export
 * all build the whole document's text with OcrTextExport.collect, and the busy flag lets only one
 * export start at a time.
 */
package io.quavomex.app.ui.ocr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import io.quavomex.app.R
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ocr.ExtraOcr
import io.quavomex.app.ocr.OcrEditQueue
import io.quavomex.app.ocr.OcrTextExport
import io.quavomex.app.ocr.OcrTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitIcon
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recognizes a document's pages one by one in the chosen language or script, shows the text for
 * editing (saved to the page), and copies, shares or exports the whole document's text.
 */
@Composable
fun OcrScreen(docId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is made once for the screen's time in composition and is not keyed by docId;
    // only the pages flow below is.
    val repo = remember { LibraryRepo(context) }
    val scope = rememberCoroutineScope()
    // The state starts as an empty list, so page is null until the first emission. The effect
    // below first runs with a null key, where runOcr returns at once.
    val pages = remember(docId) { repo.pages(docId) }.collectAsState(initial = emptyList())
    // An index past the end of the list gives a null page, which runOcr and edit both treat as
    // nothing to do.
    val pageIndex = remember { mutableStateOf(0) }
    // Null means no language is chosen yet. runOcr then only shows saved text and never starts a
    // recognition.
    val script = remember { mutableStateOf<String?>(null) }
    // Each new request or edit raises this counter. A running recognition keeps the value it
    // started with and writes its result only while that value is still current.
    val generation = remember { mutableStateOf(0) }
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds a fraction from 0 to 1. Any value above zero shows the determinate download bar in
    // place of the plain busy bar.
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    // Raised after a model is removed, and passed to the download run, so that installed below is
    // computed again.
    val modelVersion = remember { mutableIntStateOf(0) }
    // Keys are page id and chosen script, null included. Each entry keeps the page as it was when
    // its text was made, so runOcr drops a draft once any page field other than the OCR text or
    // script has changed.
    val drafts = remember { mutableMapOf<Pair<Long, String?>, Pair<PageEntity, String>>() }
    val editQueue = remember { OcrEditQueue() }
    // Closing lets the queued edits finish without taking new ones.
    DisposableEffect(editQueue) { onDispose { editQueue.close() } }
    var choosing by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var offerDownload by remember { mutableStateOf(false) }

    val page = pages.value.getOrNull(pageIndex.value)
    // Reads pageIndex.value when called, so a run started from the language dialog uses the page
    // shown at that moment.
    fun run(recognizeAgain: Boolean) =
        runOcr(drafts, scope, pages, script, generation, text, busy, error, editQueue, context, repo, pageIndex.value, recognizeAgain)
    // A page opened shows its known text, or is recognized in the chosen script.
    LaunchedEffect(page?.id) { run(recognizeAgain = false) }
    // Non-null only when the chosen script equals the label of one of ExtraOcr.models. Other
    // scripts get no download, remove or repair buttons.
    val model = ExtraOcr.models.firstOrNull { it.label == script.value }
    val installed = remember(model, modelVersion.intValue) { model != null && ExtraOcr.installed(context, model) }

    fun edit(value: String) {
        val current = page ?: return
        // With no chosen script, the edit is saved under the script the page was last saved with.
        val language = script.value ?: current.ocrScript
        // The edit replaces any recognition still running for this page.
        generation.value++
        busy.value = false
        text.value = value
        // The draft is keyed by the chosen script, null included, because that is the key runOcr
        // reads. The saved script may instead fall back to the page's own.
        drafts[current.id to script.value] = current to value
        // The submit happens here, inside the input callback. Only the waiting runs in a
        // coroutine, and a failed save shows in error while the typed text and draft stay.
        val saved = editQueue.submit { repo.setPageOcr(current, value, language) }
        scope.launch {
            try {
                saved.await()
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                error.value = UiLabels.format(context, "Save failed: %1\$s", UiLabels.failure(context, cause))
            }
        }
    }

    // Builds the whole document's text, with the text in the editor for the page shown, and hands it on.
    fun export(action: suspend (String) -> Unit) {
        // Does nothing while a recognition, download or another export holds the busy flag.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                // With no chosen script, pages are collected as Auto. The current page's editor
                // text is passed so unsaved typing is included, and the recognition callback also
                // maps a null language to Auto.
                val all = OcrTextExport.collect(
                    pages.value, script.value ?: OcrTool.AUTO, page?.id, text.value,
                    { UiLabels.format(context, "Page %1\$d", it) },
                ) { p, language -> recognizeOcrPage(context, p, language ?: OcrTool.AUTO) }
                action(all)
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                // A PageFailure carries the number of the page whose recognition failed. Any other
                // failure is shown with its own message.
                error.value = if (cause is OcrTextExport.PageFailure) {
                    UiLabels.format(context, "Recognition failed on page %1\$d", cause.number)
                } else {
                    UiLabels.format(context, "Export failed: %1\$s", UiLabels.failure(context, cause))
                }
            } finally {
                busy.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            KitMobileHeader(
                title = { Text(uiLabel("Extract text")) },
                navigationIcon = { OcrNavigationIcon(onBack) },
                subtitle = uiLabel("Copy, share or export the text from your scan."),
                actions = {
                    KitSecondaryButton({ export { copyText(context, it) } }, enabled = !busy.value) { Text(uiLabel("Copy")) }
                    KitSecondaryButton({ export { shareText(context, it) } }, enabled = !busy.value) { Text(uiLabel("Share text")) }
                    KitSecondaryButton({
                        // The Word file is written on the IO dispatcher. The share intent is then
                        // started back in the screen's coroutine scope.
                        export { shareDocx(context, withContext(Dispatchers.IO) { exportOcrDocx(context, docId, it) }) }
                    }, enabled = !busy.value) { Text(uiLabel("Export Word document")) }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                uiLabel("Select the document language or script. Latin, Devanagari, Chinese (including Simplified and Traditional), Japanese and Korean use ML Kit. Other listed languages use a separate on-device Tesseract model. Recognition quality varies with image quality. No document image is uploaded."),
                style = MaterialTheme.typography.bodySmall,
            )
            // The filter text is cleared each time the dialog opens.
            KitSecondaryButton({ query = ""; choosing = true }, Modifier.fillMaxWidth()) {
                Text(script.value?.let { uiFormat("Selected language: %1\$s", uiLabel(it)) } ?: uiLabel("OCR languages"))
            }
            if (model != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A model that is not installed offers a download. An installed one offers
                    // removal, plus a repair download while an error is shown.
                    if (!installed) {
                        KitButton({ offerDownload = true }, enabled = !busy.value) {
                            Text(uiFormat("Download %1\$s (%2\$s MB)", uiLabel(model.label), megabytes(model)))
                        }
                    } else {
                        KitSecondaryButton({
                            // Raising modelVersion after removal makes installed be computed
                            // again, which swaps the buttons.
                            scope.launch { ExtraOcr.remove(context, model); modelVersion.intValue++ }
                        }, enabled = !busy.value) { Text(uiLabel("Remove model")) }
                        // A model that fails its check is downloaded again.
                        if (error.value != null) {
                            KitSecondaryButton({ offerDownload = true }, enabled = !busy.value) { Text(uiLabel("Repair model")) }
                        }
                    }
                }
            }
            // Download progress takes precedence over the plain busy bar.
            if (downloadProgress.floatValue > 0f) {
                LinearProgressIndicator({ downloadProgress.floatValue }, Modifier.fillMaxWidth())
                // toInt truncates, so 0.456 shows as 45%.
                Text(uiFormat("Model download: %1\$d%%", (downloadProgress.floatValue * 100).toInt()))
            } else if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Changing pageIndex changes page?.id, which restarts the LaunchedEffect and shows
                // or recognizes the new page.
                IconButton({ pageIndex.value-- }, enabled = pageIndex.value > 0) {
                    KitIcon(R.drawable.kit_chevron_left, uiLabel("Previous page"))
                }
                Text(uiFormat("Page %1\$d of %2\$d", pageIndex.value + 1, pages.value.size))
                // With no pages the bound is -1, so both arrows are disabled.
                IconButton({ pageIndex.value++ }, enabled = pageIndex.value < pages.value.size - 1) {
                    KitIcon(R.drawable.kit_chevron_right, uiLabel("Next page"))
                }
            }
            // Every keystroke goes through edit, which saves the text and supersedes any running
            // recognition.
            KitInput(text.value, ::edit, Modifier.fillMaxWidth().weight(1f).testTag("ocr-text"))
        }
    }

    if (choosing) {
        // The surface sets its own width and height limits, so the platform's default dialog width is off.
        Dialog({ choosing = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            OcrLanguageDialogSurfaceContent(
                configuration = LocalConfiguration.current,
                query = query,
                onQuery = { query = it },
                selected = script.value.orEmpty(),
                // Choosing a language, the current one included, recognizes the page shown again.
                onSelect = {
                    choosing = false
                    script.value = it
                    run(recognizeAgain = true)
                },
                onClose = { choosing = false },
                context = context,
            ).invoke()
        }
    }

    // Model is checked again because the chosen script can change while the flag stays set, and a
    // null model hides the dialog.
    if (offerDownload && model != null) {
        KitDialog(
            onDismiss = { offerDownload = false },
            confirm = {
                TextButton({
                    // The dialog closes before the download starts. The download run receives the
                    // screen's own state holders, so its progress, errors and recognized text
                    // appear in the same fields.
                    offerDownload = false
                    scope.launch {
                        ocrModelDownloadAndRun(
                            context, model, busy, error, downloadProgress, generation, pages, pageIndex,
                            modelVersion, script, drafts, scope, text, editQueue, repo,
                        )
                    }
                }) { Text(uiLabel("Download")) }
            },
            dismiss = { TextButton({ offerDownload = false }) { Text(uiLabel("Cancel")) } },
            title = { Text(uiLabel("Download OCR model?")) },
            text = {
                Text(
                    if (model.code == "ckbLayer_fast") {
                        uiFormat("Download experimental Sorani language data from example-author/tesstrain-ckb on GitHub. Size: %1\$s MB. This is a community model, not an official Tesseract language model. Its author reports unresolved punctuation evaluation issues. It is not verified on Android and is not a promise of all Kurdish dialect coverage.", megabytes(model)) +
                            " " + uiLabel("Your network provider may charge for data. The model stays in Quavomex storage and can be removed here. Its size and checksum are checked before installation. Document images are never sent to GitHub.")
                    } else {
                        uiFormat("Download %1\$s language data from the Tesseract project on GitHub. Size: %2\$s MB. Your network provider may charge for data. It stays in Quavomex storage and can be removed here. The model is checked before installation. Document images are never sent to GitHub.", uiLabel(model.label), megabytes(model))
                    },
                )
            },
        )
    }
}

/** The model's size in megabytes with one decimal, for example 4113088 bytes gives "4.1". */
private fun megabytes(model: ExtraOcr.Model) = String.format(Locale.getDefault(), "%.1f", model.bytes / 1_000_000.0)

private fun copyText(context: Context, all: String) {
    // Places the text on the clipboard as plain text with the label "text". A short toast then
    // confirms the copy.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", all))
    Toast.makeText(context, UiLabels.text(context, "Copied"), Toast.LENGTH_SHORT).show()
}

private fun shareText(context: Context, all: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, all)
    }
    // The chooser asks the user for the target app each time.
    context.startActivity(Intent.createChooser(send, UiLabels.text(context, "Export recognized text")))
}

private fun shareDocx(context: Context, file: File) {
    // The file sits under cacheDir/share, which the FileProvider's paths cover.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read permission flag lets the receiving app open the content URI while the file itself
    // stays in app storage.
    val send = Intent(Intent.ACTION_SEND).apply {
        // This is the MIME type of a Word .docx document.
        type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, UiLabels.text(context, "Share via")))
}
