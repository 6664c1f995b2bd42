package io.quavomex.app.ui.doc

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.db.TagEntity
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.rememberPagePreview
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun String.uiLabel(): String = uiLabel(this)

/** One page of the grid: its preview opens the page editor. */
@Composable
internal fun PageCell(page: PageEntity, nav: NavController, docId: Long, busy: Boolean, showDetails: Boolean) {
    val preview = rememberPagePreview(page, 480)
    Card(onClick = EditPageAction(nav, docId, page), enabled = !busy) {
        DocumentPageCardContent(remember(preview) { preview?.asImageBitmap() }, page, rememberUpdatedState(showDetails))
    }
}

/** The grid's last cell: scans more pages into this document, or opens the in-app camera when the scanner is unavailable. */
@Composable
internal fun PageActions(
    scope: CoroutineScope, context: Context, addPages: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    nav: NavController, docId: Long, busy: Boolean,
) {
    KitSecondaryButton(onClick = {
        scope.launch {
            try {
                addPages.launch(IntentSenderRequest.Builder(ScanTool.scanIntentSender(ScanTool.activity(context), ScanTool.MODE_BATCH)).build())
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                toast(context, UiLabels.text(context, "The guided scanner is not available on this phone. Opening Quavomex's camera."))
                nav.navigate("camera/append-$docId")
            }
        }
    }, modifier = Modifier.fillMaxWidth().aspectRatio(0.72f), enabled = !busy) { Text(stringResource(R.string.quavomex_scan_more)) }
}

/** Adds gallery images and opens the document's other screens. */
@Composable
internal fun DocumentToolButtons(nav: NavController, docId: Long, pickImages: ManagedActivityResultLauncher<String, List<Uri>>, busy: Boolean) {
    KitSecondaryButton(onClick = { pickImages.launch("image/*") }, enabled = !busy) { Text(stringResource(R.string.quavomex_add_gallery)) }
    listOf("Extract text" to "ocr", "Sign" to "sign", "Convert" to "convert", "Reorder pages" to "reorder").forEach { (label, route) ->
        KitSecondaryButton(onClick = { nav.navigate("$route/$docId") }, enabled = !busy) { Text(uiLabel(label)) }
    }
}

@Composable
internal fun QualityChips(selected: PdfTool.Quality, onSelect: (PdfTool.Quality) -> Unit) {
    PdfTool.Quality.entries.forEach { q -> FilterChip(q == selected, { onSelect(q) }, { Text(uiLabel(q.label)) }) }
}

@Composable internal fun TagChipLabel(tag: TagEntity) = Text(tag.name)
@Composable internal fun AddTagLabel() = Text(uiLabel("Add tag"))
@Composable internal fun ExportLabel() = Text(uiLabel("Export PDF"))
@Composable internal fun ExportTitle() = Text(uiLabel("Export PDF"))
@Composable internal fun PasswordLabel() = Text(uiLabel("PDF password"))
@Composable internal fun ExportConfirmLabel() = Text(uiLabel("Save PDF"))
@Composable internal fun ExportSecondaryLabel() = Text(uiLabel("Share PDF"))
@Composable internal fun CancelLabel() = Text(uiLabel("Cancel"))
@Composable internal fun RenameTitle() = Text(uiLabel("Rename document"))
@Composable internal fun RenameConfirmLabel() = Text(uiLabel("Rename"))
@Composable internal fun AddTagTitle() = Text(uiLabel("Add tag"))
@Composable internal fun TagNamePlaceholder() = Text(uiLabel("Tag name"))
@Composable internal fun AddTagConfirmLabel() = Text(uiLabel("Add"))
@Composable internal fun DeleteTitle() = Text(uiLabel("Delete document"))
@Composable internal fun DeleteConfirmLabel() = Text(uiLabel("Delete"))
