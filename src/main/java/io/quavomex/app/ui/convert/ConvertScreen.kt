/*
 * Builds a screen that turns one document's pages into three kinds of shareable export: a ZIP of
 * JPG pages, a compressed PDF, or a ZIP of one-page PDFs. All three buttons share one busy flag,
 * clear the message, launch a coroutine on the screen's scope, wait one frame, then write files
 * under the document's export directory and pass the result to share. Success text or failure text
 * goes into log, which is shown above the buttons and turns error-coloured when failed is set.
 * Cancellation is rethrown rather than reported, and busy is cleared in finally on every path.
 */
package io.quavomex.app.ui.convert

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.ExportStore
import io.quavomex.app.util.PageImages
import io.quavomex.app.util.PdfPasswordStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ConvertScreen(nav: NavController, docId: Long) {
    val ctx = LocalContext.current
    // Remembered so the repository is created once for this screen instead of on every
    // recomposition.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()
    // Set at the start of an action and cleared in its finally block; it disables all three
    // buttons and shows the progress bar.
    var busy by remember { mutableStateOf(false) }
    var log by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    val outputScroll = rememberScrollState()
    // Keyed on log, so each new non-blank message scrolls the column back to the top, where the
    // message is drawn above the buttons.
    LaunchedEffect(log) { if (log.isNotBlank()) outputScroll.animateScrollTo(0) }

    // Sets both values together so the message is drawn in the error colour; each action resets
    // failed to false before it starts.
    fun showFailure(text: String) { log = text; failed = true }
    // Names take the form doc_<docId>_<nanoTime>.<ext>, for example doc_7_123456789.pdf, so the
    // files made within one action differ by their time suffix.
    fun outFile(ext: String): File =
        File(ExportStore.documentDirectory(ctx, docId), "doc_${docId}_${System.nanoTime()}.$ext")

    Scaffold(
        topBar = {
            KitMobileHeader(
                title = { Text(stringResource(R.string.nav_convert)) },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Outlined.ArrowBack, stringResource(R.string.action_back)) } },
                subtitle = uiLabel("Export, compress or split your document."),
            )
        }
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).fillMaxSize().verticalScroll(outputScroll),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (log.isNotBlank()) Text(log, style = MaterialTheme.typography.bodyMedium, color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            KitSecondaryButton({ nav.navigate("ocr/$docId") }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.ocr_pdf)) }
            Text(stringResource(R.string.ui_9bb005c404), style = MaterialTheme.typography.bodySmall)

            KitSection(uiLabel("Export images"), uiLabel("Create a ZIP of edited JPG pages, then save or send it through Android's share sheet."))
            KitButton({
                // Ignores a second tap that arrives before recomposition has disabled the button.
                if (busy) return@KitButton
                busy = true; log = ""; failed = false
                scope.launch {
                    try {
                        withFrameNanos { /* let busy indicator become visible */ }
                        // Pages are read when the button is tapped, not when the screen is
                        // composed; the success message is set only after the chooser has been
                        // started without throwing.
                        share(ctx, PageImages.zip(ctx, repo.pagesNow(docId), outFile("zip")), "application/zip")
                        log = UiLabels.text(ctx, "JPG pages prepared in a ZIP. Choose an app in the share sheet to save or send it.")
                    } catch (e: Exception) { if (e is CancellationException) throw e; showFailure(UiLabels.format(ctx, "Image export failed: %1\$s", UiLabels.failure(ctx, e))) } finally { busy = false }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.action_export_images)) }

            HorizontalDivider()
            KitSection(uiLabel("Compress PDF"), uiLabel("Reduce file size, then share your document."))
            KitButton({
                if (busy) return@KitButton
                busy = true; log = ""; failed = false
                scope.launch {
                    // Declared outside try so finally can delete the intermediate PDF even when
                    // compression fails. The compressed output is not deleted here, because the
                    // app chosen in the share sheet reads it after this block ends.
                    var tmp: File? = null
                    try {
                        withFrameNanos { /* let busy indicator become visible */ }
                        val source = outFile("pdf")
                        tmp = source
                        // The intermediate PDF uses the saved quality setting but not the saved
                        // password.
                        PdfTool.createPdf(ctx, repo.pagesNow(docId), source, PdfTool.savedQuality(ctx), useSavedPassword = false)
                        val out = outFile("pdf")
                        PdfTool.compressPdf(ctx, source, out)
                        // Integer division by 1024 rounds down, so 2,560,000 bytes shows as 2500
                        // KB and a file under 1024 bytes shows as 0 KB.
                        log = UiLabels.format(ctx, "Compressed: %1\$d KB to %2\$d KB", source.length() / 1024, out.length() / 1024)
                        share(ctx, out, "application/pdf")
                    } catch (e: Exception) { if (e is CancellationException) throw e; showFailure(UiLabels.format(ctx, "Failed: %1\$s", UiLabels.failure(ctx, e))) } finally {
                        // Only the intermediate source is removed; out stays behind for sharing.
                        tmp?.delete()
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.action_compress_pdf)) }

            HorizontalDivider()
            KitSection(uiLabel("Split PDF"), uiLabel("Create a separate PDF for every page."))
            KitButton({
                if (busy) return@KitButton
                busy = true; log = ""; failed = false
                scope.launch {
                    try {
                        withFrameNanos { /* let busy indicator become visible */ }
                        val pages = repo.pagesNow(docId)
                        val tmp = outFile("pdf")
                        // The parts folder is placed next to the intermediate PDF in the
                        // document's export directory and gets its own time-based name.
                        val dir = File(tmp.parentFile, "split_${System.nanoTime()}").apply { mkdirs() }
                        try {
                            PdfTool.createPdf(ctx, pages, tmp, PdfTool.savedQuality(ctx), useSavedPassword = false)
                            // The password resolved from PdfPasswordStore is passed to the split,
                            // even though the source was created without the saved password.
                            val parts = PdfTool.splitPdf(tmp, dir, PdfPasswordStore.resolve(ctx))
                            val zip = ExportStore.zipFiles(parts, outFile("zip"))
                            share(ctx, zip, "application/zip")
                            // The count comes from the list of parts that the split returned, so
                            // it matches the number of files in the ZIP.
                            log = UiLabels.format(ctx, "Prepared %1\$d separate PDFs in a ZIP. Choose an app to save or send it.", parts.size)
                        } finally {
                            // The split parts and the intermediate PDF are only needed to build the ZIP.
                            dir.deleteRecursively(); tmp.delete()
                        }
                    } catch (e: Exception) { if (e is CancellationException) throw e; showFailure(UiLabels.format(ctx, "Failed: %1\$s", UiLabels.failure(ctx, e))) } finally {
                        // Runs after the inner cleanup and after any failure message, so the
                        // buttons become usable again however the action ended.
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.action_split_pdf)) }
        }
    }
}

/**
 * Exposes the file to other apps through a content URI with a temporary read grant, then opens the
 * system chooser. The authority must match a FileProvider declared for this package. FileProvider
 * rejects a file outside that provider's configured paths with an IllegalArgumentException, which
 * each caller reports as a failure.
 */
private fun share(ctx: Context, f: File, mime: String) {
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without holding any storage permission of
        // its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(intent, UiLabels.text(ctx, "Share via")))
}
