/*
 * Shows an editor for one page of a document: it observes the document's page list, decodes a
 * downscaled preview of the chosen page, and re-renders it through PageAppearance.edit whenever
 * rotation, filter, brightness or contrast change. A row of thumbnails lets the user choose a
 * filter, and each thumbnail renders its own small bitmap. Save copies the current settings and
 * runs applyPageEdit on the IO dispatcher, which decodes the full-quality image, applies the same
 * edit and stores it, then leaves the screen. Delete asks first and then calls repo.deletePage.
 * One saving flag is shared by save, delete and the controls, and DisposableEffects recycle each
 * bitmap when its remember keys change or the screen leaves.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.PageBitmapSaver
import io.quavomex.app.pdf.Filters
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitIcon
import io.quavomex.app.ui.kit.KitIcons
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.KitSlider
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.util.PageAppearance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

/**
 * Finds the page by pageId within the page list of docId, so the page stays null until that list
 * has been emitted and contains the id.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditPageScreen(nav: NavController, docId: Long, pageId: Long) {
    val ctx = LocalContext.current
    // Remembered without keys, so one repo instance serves every recomposition.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()
    // Example: a font scale of 1.3 turns this on, which widens the slider labels from 76 to 120 dp
    // and lowers the control panel's height cap from 300 to 240 dp.
    val largeTextMode = LocalDensity.current.fontScale > 1.2f
    // Starts as an empty list, so on the first frames page is null and every later step must
    // accept a null page.
    val pages by repo.pages(docId).collectAsState(initial = emptyList())
    val page = pages.find { it.id == pageId }

    // Keyed on page?.id, so when the page first arrives (key null to id) filter and rotation are
    // reset to the stored values. Brightness and contrast are not read from the page and always
    // start at neutral 0 and 1.
    var filter by remember(page?.id) { mutableStateOf(page?.filter ?: "original") }
    var rotation by remember(page?.id) { mutableStateOf(page?.rotation ?: 0) }
    var brightness by remember { mutableStateOf(0f) }
    var contrast by remember { mutableStateOf(1f) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Preview is downscaled for responsiveness.
    val sourcePath = page?.imagePath
    // Decoding reruns only when the image path changes, not on every edit.
    val base: Bitmap? = remember(sourcePath) {
        page?.let { ImageDecode.preview(ctx, it.imagePath, 1600) }
    }
    // Recycles the previous base when the path changes or the screen leaves composition.
    DisposableEffect(base) { onDispose { base?.recycle() } }
    // Every slider step or filter change builds a new derived bitmap, and the effect below
    // recycles the one it replaces.
    val previewRemembered = remember(base, filter, rotation, brightness, contrast) {
        base?.let {
            PageAppearance.edit(it, rotation, filter, brightness, contrast)
        }
    }
    DisposableEffect(previewRemembered, base) {
        onDispose {
            // The preview function may return its source when no transform is
            // needed, so only recycle a genuinely separate derived bitmap.
            if (previewRemembered != base) previewRemembered?.recycle()
        }
    }
    val preview = remember(previewRemembered) { previewRemembered?.asImageBitmap() }

    // Values are copied before launching, so the write uses the settings at the moment of the tap
    // even if state changes during the save. The early return stops a second save while one is
    // running.
    fun save() {
        if (page == null || saving) return
        val targetRotation = rotation
        val targetFilter = filter
        val targetBrightness = brightness
        val targetContrast = contrast
        saving = true
        saveError = null
        // The scope belongs to this composition, so leaving the screen cancels the save. The
        // rethrow below keeps cancellation from being shown as a save error.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    applyPageEdit(ctx, page, targetRotation, targetFilter, targetBrightness, targetContrast, repo)
                }
                // Navigation happens only after a successful write. On failure the user stays here
                // with all settings intact.
                nav.popBackStack()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                saveError = "Could not save edit. The source image may be unavailable or storage may be full. Your document was not replaced."
            } finally {
                saving = false
            }
        }
    }

    Scaffold(topBar = {
        val pageNumber = pages.indexOfFirst { it.id == pageId }
        KitMobileHeader(
            { KitIcon(KitIcons.Edit, null, tint = MaterialTheme.colorScheme.primary) },
            {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
            },
            subtitle = if (pageNumber >= 0) uiFormat("Page %1\$d of %2\$d", pageNumber + 1, pages.size) else null,
            actions = {
                KitButton(onClick = { save() }, enabled = !saving) {
                    Text(uiLabel("Save"))
                }
            }
        )
    }) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            saveError?.let {
                Text(
                    uiLabel(it),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // weight(1f) gives the preview whatever height remains once the capped control panel
            // has been measured.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                if (preview != null) {
                    Image(
                        preview,
                        uiLabel("Page preview"),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // Capping the height and scrolling keeps the controls from pushing the preview off
            // screen when text is large.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = if (largeTextMode) 240.dp else 300.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.ui_e1a2b65df8),
                        Modifier.width(if (largeTextMode) 120.dp else 76.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Changes are ignored while a save or delete is running, so the preview cannot
                    // drift from what is being written. Zero is the neutral default.
                    KitSlider(
                        value = brightness,
                        onValueChange = { if (!saving) brightness = it },
                        valueRange = -60f..60f,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.ui_c4fc37ad99),
                        Modifier.width(if (largeTextMode) 120.dp else 76.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The range is 0.6 to 1.8, and 1 is the neutral default.
                    KitSlider(
                        value = contrast,
                        onValueChange = { if (!saving) contrast = it },
                        valueRange = .6f..1.8f,
                        modifier = Modifier.weight(1f),
                    )
                }
                FlowRow(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Receives the same saving flag as the other controls.
                    with(EditPageScreenNavButtons(nav, docId, pageId, saving)) { invoke() }
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Adding 270 turns left by 90 degrees and keeps the value non-negative. For
                    // example, 0 becomes 270 and 90 becomes 0.
                    KitSecondaryButton(onClick = { rotation = (rotation + 270) % 360 }, enabled = !saving) {
                        Text(uiLabel("Rotate left"))
                    }
                    KitSecondaryButton(onClick = { rotation = (rotation + 90) % 360 }, enabled = !saving) {
                        Text(uiLabel("Rotate right"))
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                // Shown only once the page has resolved, because deletion needs the entity.
                if (page != null) {
                    KitSecondaryButton(
                        onClick = { confirmDelete = true },
                        enabled = !saving,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    ) { Text(uiLabel("Delete page")) }
                }
                LazyRow(
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.testTag("editor-filters"),
                ) {
                    // Each thumbnail gets the unedited base and the current rotation but not
                    // brightness or contrast, so it shows the filter alone.
                    items(Filters.ALL) { f ->
                        FilterPreviewChoice(base, rotation, f, filter == f, !saving) { filter = f }
                    }
                }
            }
        }
    }

    // Requires a non-null page, because the dialog text and the delete call read it.
    if (confirmDelete && page != null) {
        KitDialog(
            onDismiss = { if (!saving) confirmDelete = false },
            confirm = {
                KitButton(enabled = !saving, onClick = {
                    if (saving) return@KitButton
                    saving = true
                    scope.launch {
                        try {
                            // Drop the page row and reindex the remaining pages.
                            withContext(Dispatchers.IO) {
                                // Runs on the IO dispatcher. Any exception it throws lands in the
                                // catch below.
                                repo.deletePage(page)
                            }
                            // Cleared before leaving so the dialog state does not linger if this
                            // composition is reused.
                            confirmDelete = false
                            nav.popBackStack()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            saveError = "Could not remove the page. The file may be read-only or storage may be full. The document still has all of its pages."
                            // Closing the dialog on failure makes the error text above the preview
                            // visible.
                            confirmDelete = false
                        } finally {
                            // Runs after success or failure, so the controls unlock either way.
                            saving = false
                        }
                    }
                }) { Text(uiLabel("Delete")) }
            },
            dismiss = {
                KitSecondaryButton(onClick = { confirmDelete = false }, enabled = !saving) { Text(uiLabel("Keep page")) }
            },
            title = { Text(uiLabel("Delete this page?")) },
            text = {
                Text(
                    uiFormat(
                        "Page %1\$d will be removed from this document. This cannot be undone. Exported copies are not changed.",
                        page.position + 1,
                    )
                )
            },
        )
    }

}

/**
 * Renders one filter choice from its own thumbnail bitmap. The thumbnail is at most 160 px on the
 * long side, uses neutral brightness and contrast, and is owned and recycled by this composable.
 */
@Composable
private fun FilterPreviewChoice(source: Bitmap?, rotation: Int, filter: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val thumbRemembered = remember(source, rotation, filter) {
        source?.let {
            // Example: a 1600x1200 base gives 0.1, so 160x120. A 100x80 base gives 1 because minOf
            // prevents upscaling. A 1600x5 base gives 0.5 for the height, which truncates to 0 and
            // is raised to 1.
            val scale = minOf(1f, 160f / max(it.width, it.height))
            val scaled = Bitmap.createScaledBitmap(
                it,
                (it.width * scale).toInt().coerceAtLeast(1),
                (it.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            // Neutral arguments 0 and 1 leave only rotation and the filter to apply.
            val result = PageAppearance.edit(scaled, rotation, filter, 0f, 1f)
            // The helper may return its input unchanged. Recycle an unrelated
            // scaled intermediate, but never the retained source bitmap.
            if (result !== scaled && scaled !== source) scaled.recycle()
            // If nothing was scaled or transformed, the result is the base itself. Copying it
            // gives the thumbnail a bitmap of its own, so disposal can recycle it without touching
            // base.
            if (result === source) result.copy(Bitmap.Config.ARGB_8888, false) else result
        }
    }
    // Runs when rotation, filter or source change, or when the item scrolls out of the LazyRow and
    // leaves composition.
    DisposableEffect(thumbRemembered) {
        onDispose { if (thumbRemembered != source) thumbRemembered?.recycle() }
    }
    Surface(
        onClick = onClick,
        enabled = enabled,
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.width(84.dp),
    ) {
        Column(Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(
                Modifier.fillMaxWidth().height(64.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // Nothing is drawn until the base preview has decoded.
                thumbRemembered?.let {
                    Image(it.asImageBitmap(), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            Text(uiLabel(filter), style = MaterialTheme.typography.labelMedium, color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** Writes the page image with the edit baked in; the page then keeps no filter, rotation or OCR text of the old image. */
internal suspend fun applyPageEdit(ctx: Context, page: PageEntity, rotation: Int, filter: String, brightness: Float, contrast: Float, repo: LibraryRepo) {
    // Decodes at PdfTool.Quality.MAX.maxDim instead of using the preview, so the stored image is
    // not limited to the preview's resolution.
    val source = ImageDecode.read(ctx, Uri.fromFile(File(page.imagePath)), PdfTool.Quality.MAX.maxDim)
    try {
        // edit may return source itself. The inner finally therefore recycles edited only when it
        // is a separate bitmap, and the outer finally always recycles source. Both still run if
        // saving throws, and the exception then reaches save(), which shows the error.
        val edited = PageAppearance.edit(source, rotation, filter, brightness, contrast)
        try { PageBitmapSaver(page, repo, edited).save() } finally { if (edited !== source) edited.recycle() }
    } finally { source.recycle() }
}
