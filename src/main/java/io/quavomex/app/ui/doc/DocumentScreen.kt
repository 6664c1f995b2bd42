/*
 * Shows one document's page grid, tag chips and tools, and runs the flows for adding pages,
 * exporting, sharing, printing, renaming, tagging and deleting it. The composable reads the
 * document list, pages, tags and two display switches from flows, and opens each dialog from its
 * own local boolean flag. Long work runs in coroutines from the composition's scope. A shared busy
 * `MutableState` is handed to top-level helpers, and each of them clears it in a `finally` block.
 * Export takes two steps: the PDF is written to a file whose path is kept in `pendingPdf`, the
 * system create-document picker opens, and `onPdfPicked` copies the file to the chosen URI; export
 * stays locked while a path is pending.
 */
package io.quavomex.app.ui.doc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavController
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import io.quavomex.app.R
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.db.TagEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.KEY_SHOW_PAGE_DETAILS
import io.quavomex.app.ui.settings.KEY_SHOW_TAGS
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.PdfPasswordStore
import io.quavomex.app.util.PrintPdf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocumentScreen(nav: NavController, docId: Long) {
    val ctx = LocalContext.current
    // Remembered without a key, so one repository instance serves every recomposition of this
    // screen.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()
    val docs by repo.documents.collectAsState(initial = emptyList())
    val doc = docs.find { it.id == docId }
    val pages by repo.pages(docId).collectAsState(initial = emptyList())
    // Kept as a `MutableState` object rather than only a delegate, so the top-level helpers can
    // set busy from their coroutines. `busy` below reads and writes the same state.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Saveable, so the generated PDF's path survives activity recreation while the system save
    // picker is in front. The picker's result callback can then still find the file.
    val pendingPdfState = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingPdf by pendingPdfState

    // The callback receives a null URI when the user cancels the picker; `onPdfPicked` handles
    // both outcomes.
    val savePdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri -> onPdfPicked(scope, pendingPdfState, busyState, ctx, uri) }
    var showExport by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showAddTag by remember { mutableStateOf(false) }

    // `remember(ctx)` keeps the mapped flow stable, so `collectAsState` does not resubscribe on
    // every recomposition. The initial `true` matches the extension's default, where a missing key
    // counts as on.
    val showTagsFlow = remember(ctx) {
        ctx.settingsStore.data.map { it.showTagsInDocument }
    }
    val showTags by showTagsFlow.collectAsState(initial = true)

    val showDetailsFlow = remember(ctx) {
        ctx.settingsStore.data.map { it.showPageDetails }
    }
    val showDetails by showDetailsFlow.collectAsState(initial = true)

    val tags by repo.tags(docId).collectAsState(emptyList())

    // The scanner reports through an intent sender. Only a `RESULT_OK` result is imported, and it
    // is flagged as captured so each page goes through `addCapturedPage`.
    val addPages = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            importImages(
                scope, busyState, ctx, repo, docId,
                ScanTool.pageUris(GmsDocumentScanningResult.fromActivityResultIntent(res.data)), true
            )
        }
    }
    // When the user cancels, the gallery picker gives an empty list, and `importImages` returns at
    // once on an empty list.
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> importImages(scope, busyState, ctx, repo, docId, uris, false) }

    Scaffold(
        topBar = {
            KitMobileHeader(
                title = { DocumentNameText(doc) },
                navigationIcon = { DocumentBackButton(nav) },
                subtitle = "Manage pages, organize tags and export your scan.".uiLabel(),
                actions = { DocumentActions(doc, scope, repo, { showRename = true }, busy) { confirmDelete = true } },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(stringResource(R.string.quavomex_pages),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium)
            // Adaptive 140dp fits as many columns as the width allows. For example, a 360dp screen
            // minus 32dp of padding leaves 328dp, which fits 2 columns (140+10+140=290) but not 3
            // (440). `weight(1f)` gives the grid the leftover height, so the tag row and buttons
            // stay visible below it.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by page id keeps each cell's state tied to its page when pages are added
                // or removed. The trailing item is always the add-page actions cell.
                items(pages, key = { it.id }) { p -> PageCell(p, nav, docId, busy, showDetails) }
                item { PageActions(scope, ctx, addPages, nav, docId, busy) }
            }

            if (showTags) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chips are never selected; tapping any of them opens this document's tag
                    // screen.
                    tags.forEach { t ->
                        InputChip(
                            selected = false,
                            onClick = { nav.navigate("tags/$docId") },
                            label = { TagChipLabel(t) },
                        )
                    }
                    AssistChip(
                        onClick = { showAddTag = true },
                        label = { AddTagLabel() },
                    )
                }
            }

            // Export also stays locked while a generated PDF waits for its save location, even
            // after `busy` has been cleared.
            val exportsLocked = busy || pendingPdf != null
            KitButton(
                onClick = { showExport = true },
                enabled = !exportsLocked,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            ) { ExportLabel() }
            // The height cap plus vertical scroll stops a long row of tools from pushing the page
            // grid off screen.
            FlowRow(
                modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                DocumentToolButtons(nav, docId, pickImages, busy)
            }

        }
    }

    // State remembered inside this `if` is dropped when the dialog closes, so each opening starts
    // with an empty password and the switch turned on.
    if (showExport) {
        var quality by remember { mutableStateOf(PdfTool.Quality.HIGH) }
        // Runs once per opening. It replaces the HIGH placeholder with the stored quality, and it
        // does so even if the user has already tapped a chip before the load finishes.
        LaunchedEffect(Unit) {
            quality = PdfTool.savedQuality(ctx)
        }
        var pdfPassword by remember { mutableStateOf("") }
        var useSavedPdfPassword by remember { mutableStateOf(true) }
        // Read once per opening. If no saved password exists, the switch is hidden and a blank
        // field exports without protection.
        val savedPdfPasswordExists = remember { PdfPasswordStore.get(ctx).isSet() }
        KitDialog(
            onDismiss = { showExport = false },
            title = { ExportTitle() },
            text = {
                Column {
                    Text(
                        stringResource(R.string.ui_2e7dacb51a),
                        style = MaterialTheme.typography.labelLarge
                    )
                    FlowRow(
                        modifier = Modifier.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        QualityChips(quality) { quality = it }
                    }
                    if (savedPdfPasswordExists) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text("Use saved PDF password".uiLabel(), Modifier.weight(1f))
                            Switch(checked = useSavedPdfPassword,
                                onCheckedChange = { useSavedPdfPassword = it })
                        }
                    }
                    Text(
                        (if (savedPdfPasswordExists && useSavedPdfPassword) "Leave blank to use the saved password, or enter a password for this export." else "A blank password makes this export unprotected.").uiLabel()
                    )
                    KitInput(
                        value = pdfPassword,
                        onChange = { pdfPassword = it },
                        label = { PasswordLabel() },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                }
            },
            confirm = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    KitButton(
                        onClick = {
                            if (!busy && pendingPdf == null) {
                                // The guard repeats the button's `enabled` condition, so a second
                                // tap handled before recomposition cannot start a second export.
                                // Quality is copied before the dialog state goes away.
                                val selectedQuality = quality
                                // null falls back to the saved password, an empty string exports unprotected
                                val exportPassword = if (pdfPassword.isNotEmpty()) pdfPassword else if (useSavedPdfPassword && savedPdfPasswordExists) null else ""
                                showExport = false
                                // Busy is set before launching, and `UNDISPATCHED` runs the export
                                // right away inside the click handler until its first suspension.
                                // The lock is therefore already in place when the dialog closes.
                                busy = true
                                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    exportDocument(
                                        savePdf, ctx, docId, doc, repo, pendingPdfState, busyState, selectedQuality,
                                        exportPassword
                                    )
                                }
                            }
                        },
                        enabled = !busy && pendingPdf == null,
                        modifier = Modifier.fillMaxWidth()
                    ) { ExportConfirmLabel() }
                    KitSecondaryButton(
                        onClick = {
                            if (!busy && pendingPdf == null) {
                                val selectedQuality = quality
                                val exportPassword = if (pdfPassword.isNotEmpty()) pdfPassword else if (useSavedPdfPassword && savedPdfPasswordExists) null else ""
                                showExport = false
                                busy = true
                                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    // Sharing sends the file straight to the chooser and never
                                    // sets the pending path, so export unlocks as soon as busy is
                                    // cleared.
                                    shareDocument(
                                        ctx, docId, doc, repo, pendingPdfState, busyState, selectedQuality,
                                        exportPassword
                                    )
                                }
                            }
                        },
                        enabled = !busy && pendingPdf == null,
                        modifier = Modifier.fillMaxWidth()
                    ) { ExportSecondaryLabel() }
                    KitSecondaryButton(
                        onClick = {
                            if (!busy && pendingPdf == null) {
                                val selectedQuality = quality
                                // The same password rule as export and share.
                                val exportPassword = if (pdfPassword.isNotEmpty()) pdfPassword else if (useSavedPdfPassword && savedPdfPasswordExists) null else ""
                                showExport = false
                                busy = true
                                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    // Print gets the same three-way password value.
                                    // `printDocument` turns null into the saved password.
                                    printDocument(ctx, docId, doc, repo, busyState, selectedQuality, exportPassword)
                                }
                            }
                        },
                        enabled = !busy && pendingPdf == null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(uiLabel("Print")) }
                }
            },
            dismiss = {
                 KitSecondaryButton(onClick = { showExport = false }) { CancelLabel() }
            }
        )
    }

    // Rename needs a loaded document; the dialog starts from its current name.
    if (showRename && doc != null) {
        var newName by remember { mutableStateOf(doc.name) }
        var renameBusy by remember { mutableStateOf(false) }
        var renameError by remember { mutableStateOf<String?>(null) }
        KitDialog(
            onDismiss = { if (!renameBusy) showRename = false },
            title = { RenameTitle() },
            text = {
                Column {
                    KitInput(
                        value = newName,
                        onChange = { newName = it; renameError = null },
                        singleLine = true,
                    )
                    renameError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirm = {
                KitButton(
                    onClick = {
                        if (!renameBusy) {
                            // The button is enabled only for non-blank text, so the trimmed name
                            // is never empty.
                            renameBusy = true
                            val trimmed = newName.trim()
                            // The three callbacks let the helper close the dialog on success, show
                            // an error on failure, and clear the busy flag in either case.
                            scope.launch { renameDocument(repo, doc, trimmed, ctx, { showRename = it }, { renameError = it }, { renameBusy = it }) }
                        }
                    },
                    enabled = !renameBusy && newName.isNotBlank(),
                ) { RenameConfirmLabel() }
            },
            dismiss = { KitSecondaryButton(onClick = { showRename = false }, enabled = !renameBusy) { CancelLabel() } },
        )
    }

    // Same pattern as rename: local state resets on each opening, and dismissing is blocked while
    // the add is running.
    if (showAddTag) {
        var tagName by remember { mutableStateOf("") }
        var tagBusy by remember { mutableStateOf(false) }
        var tagError by remember { mutableStateOf<String?>(null) }
        KitDialog(
            onDismiss = { if (!tagBusy) showAddTag = false },
            title = { AddTagTitle() },
            text = {
                Column {
                    KitInput(
                        value = tagName,
                        onChange = { tagName = it; tagError = null },
                        placeholder = { TagNamePlaceholder() },
                        singleLine = true,
                    )
                    tagError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirm = {
                KitButton(
                    onClick = {
                        if (!tagBusy && tagName.isNotBlank()) {
                            val trimmed = tagName.trim()
                            tagBusy = true
                            // Gets the same three setters as rename: close the dialog, show an
                            // error, clear busy.
                            scope.launch { AddTagCoroutine(repo, docId, trimmed, ctx, { showAddTag = it }, { tagError = it }, { tagBusy = it }).addTag() }
                        }
                    },
                    enabled = !tagBusy && tagName.isNotBlank(),
                ) { AddTagConfirmLabel() }
            },
            dismiss = {
                KitSecondaryButton(onClick = { showAddTag = false }, enabled = !tagBusy) { CancelLabel() }
            }
        )
    }

    // Closing is blocked while the delete runs. The helper also gets `nav` along with the three
    // state setters.
    if (doc != null && confirmDelete) {
        var deleteBusy by remember { mutableStateOf(false) }
        var deleteError by remember { mutableStateOf<String?>(null) }
        KitDialog(
            onDismiss = { if (!deleteBusy) confirmDelete = false },
            title = { DeleteTitle() },
            text = {
                Column {
                    Text(stringResource(R.string.ui_92fd05096a))
                    deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirm = {
                KitSecondaryButton(
                    onClick = {
                        if (!deleteBusy) {
                            deleteBusy = true
                            scope.launch { deleteDocumentAction(repo, doc, nav, ctx, { confirmDelete = it }, { deleteError = it }, { deleteBusy = it }) }
                        }
                    },
                    enabled = !deleteBusy,
                ) { DeleteConfirmLabel() }
            },
            dismiss = {
                KitSecondaryButton(onClick = { confirmDelete = false }, enabled = !deleteBusy) { CancelLabel() }
            },
        )
    }
}

private fun docsValue(docs: androidx.compose.runtime.State<List<DocumentEntity>>): List<DocumentEntity> = docs.value

private fun pagesValue(pages: androidx.compose.runtime.State<List<PageEntity>>): List<PageEntity> = pages.value

/**
 * These one-line helpers read or write a single `State` value. Top-level functions use them to
 * update screen state they hold only as `MutableState`.
 */
internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun setPendingPdfPath(pendingPdfPath: MutableState<String?>, path: String?) { pendingPdfPath.value = path }

private fun pendingPdfPathValue(pendingPdfPath: MutableState<String?>): String? = pendingPdfPath.value

/**
 * Result handler for the create-document picker. For example, if the user cancels, `uri` is null,
 * so the pending path is cleared and export unlocks. Busy is already false here, because
 * `reportExport` cleared it after launching the picker.
 */
internal fun onPdfPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingPdfPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    context: android.content.Context,
    uri: android.net.Uri?,
) {
    // Null when no path is pending. In that case the picked URI is ignored and only the pending
    // path is cleared.
    val src = pendingPdfPathValue(pendingPdfPath)?.let { java.io.File(it) }
    if (uri != null && src != null) {
        setBusy(busy, true)
        // Copy the exported PDF to the location the user picked; a failed write is reported, not thrown.
        scope.launchSavePdf(context, uri, src, busy, pendingPdfPath)
    } else {
        setPendingPdfPath(pendingPdfPath, null)
    }
}

private fun isShowExport(showExport: MutableState<Boolean>): Boolean { return showExport.value }
private fun setShowExport(showExport: MutableState<Boolean>, value: Boolean) { showExport.value = value }

private fun isShowRename(showRename: MutableState<Boolean>): Boolean { return showRename.value }

internal fun setShowRename(showRename: MutableState<Boolean>, value: Boolean) { showRename.value = value }

private fun isConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean { return confirmDelete.value }

internal fun setConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) { confirmDelete.value = value }

private fun isShowAddTag(showAddTag: MutableState<Boolean>): Boolean { return showAddTag.value }

internal fun setShowAddTag(showAddTag: MutableState<Boolean>, value: Boolean) { showAddTag.value = value }

private fun isShowTags(showTags: androidx.compose.runtime.State<Boolean>): Boolean { return showTags.value }
internal fun isShowDetails(showDetails: androidx.compose.runtime.State<Boolean>): Boolean { return showDetails.value }

private fun tagsValue(tags: androidx.compose.runtime.State<List<TagEntity>>): List<TagEntity> = tags.value

/**
 * Adds each URI as a page of `docId`, one after another. Captured scans go through
 * `addCapturedPage`, which is also told whether more than one page arrived. Picks that arrive
 * while busy are dropped.
 */
internal fun importImages(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    context: android.content.Context,
    repo: LibraryRepo,
    docId: Long,
    uris: List<android.net.Uri>,
    captured: Boolean,
) {
    if (uris.isEmpty() || isBusy(busy)) return
    // Copies the list, so the coroutine works on a fixed set of URIs.
    val selected = uris.toList()
    setBusy(busy, true)
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // The first failure stops the loop. Pages added before it stay in the document, which is
        // why the message says not all of them were added.
        try {
            selected.forEach { uri ->
                if (captured) repo.addCapturedPage(docId, uri, selected.size > 1) else repo.addPage(docId, uri)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown, so leaving the screen is not reported as an import
            // failure.
            throw ce
        } catch (e: Exception) {
            val fmt = if (captured) "Could not add all pages: %1\$s" else "Could not import all images: %1\$s"
            Toast.makeText(context, UiLabels.format(context, fmt, UiLabels.failure(context, e)), Toast.LENGTH_LONG).show()
        } finally { setBusy(busy, false) }
    }
}

internal fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

/**
 * Writes a PDF of the document's current pages to the location PdfTool picks for this document id
 * and name, then returns that file. The password is passed on unchanged.
 */
internal suspend fun exportPdf(
    context: Context,
    docId: Long,
    entity: DocumentEntity?,
    repo: LibraryRepo,
    quality: PdfTool.Quality,
    password: String?,
): File {
    val docName = entity?.name ?: "document"
    val out = PdfTool.exportDestination(context, docId, docName)
    // `pagesNow` reads the pages at export time, not the list shown in the grid.
    PdfTool.createPdf(context, repo.pagesNow(docId), out, quality, password = password)
    return out
}

/**
 * Shares a local file through a content URI with a read grant for the receiving app.
 */
internal fun shareFile(context: Context, file: File, mime: String) {
    // The authority is the package name plus ".files", so it must match a FileProvider declared
    // with that authority, or `getUriForFile` throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, UiLabels.text(context, "Share via")))
}

internal fun qualityValue(quality: MutableState<PdfTool.Quality>): PdfTool.Quality = quality.value

internal fun setQuality(quality: MutableState<PdfTool.Quality>, value: PdfTool.Quality) { quality.value = value }

private fun passwordValue(password: MutableState<String?>): String? = password.value

private fun setPassword(password: MutableState<String?>, value: String?) { password.value = value }

private fun isUseSavedPassword(useSavedPassword: MutableState<Boolean>): Boolean { return useSavedPassword.value }

private fun setUseSavedPassword(useSavedPassword: MutableState<Boolean>, value: Boolean) { useSavedPassword.value = value }

private fun nameValue(name: MutableState<String?>): String? = name.value

private fun setName(name: MutableState<String?>, value: String?) { name.value = value }

private fun isRenameBusy(renameBusy: MutableState<Boolean>): Boolean { return renameBusy.value }

internal fun setRenameBusy(renameBusy: MutableState<Boolean>, value: Boolean) { renameBusy.value = value }

private fun renameErrorValue(renameError: MutableState<String?>): String? = renameError.value

internal fun setRenameError(renameError: MutableState<String?>, value: String?) { renameError.value = value }

private fun tagNameValue(tagName: MutableState<String?>): String? = tagName.value

private fun setTagName(tagName: MutableState<String?>, value: String?) { tagName.value = value }

private fun isTagBusy(tagBusy: MutableState<Boolean>): Boolean { return tagBusy.value }

internal fun setTagBusy(tagBusy: MutableState<Boolean>, value: Boolean) { tagBusy.value = value }

private fun tagErrorValue(tagError: MutableState<String?>): String? = tagError.value

internal fun setTagError(tagError: MutableState<String?>, value: String?) { tagError.value = value }

private fun isDeleteBusy(deleteBusy: MutableState<Boolean>): Boolean { return deleteBusy.value }

internal fun setDeleteBusy(deleteBusy: MutableState<Boolean>, value: Boolean) { deleteBusy.value = value }

private fun deleteErrorValue(deleteError: MutableState<String?>): String? = deleteError.value

internal fun setDeleteError(deleteError: MutableState<String?>, value: String?) { deleteError.value = value }

/** "yes"/"no" switches that are on until set to "no". */
internal val Preferences.showTagsInDocument: Boolean get() = this[KEY_SHOW_TAGS] != "no"

/**
 * A missing key reads as null, and null is not "no", so page details are shown by default.
 */
internal val Preferences.showPageDetails: Boolean get() = this[KEY_SHOW_PAGE_DETAILS] != "no"

/** Generates the PDF, then asks for a save location; `onPdfPicked` copies it there. */
internal suspend fun exportDocument(
    savePdf: ManagedActivityResultLauncher<String, Uri?>, context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo,
    pendingPdfPath: MutableState<String?>, busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) {
    val file = exportPdf(context, docId, doc, repo, quality, password)
    // The path is stored before the picker opens, so `onPdfPicked` can find the file when the
    // result arrives. It stays set after `reportExport` clears busy, which keeps export locked
    // until a location is picked or the picker is cancelled.
    setPendingPdfPath(pendingPdfPath, file.path)
    savePdf.launch(file.name)
}

/**
 * Generates the PDF and opens the share chooser. Failures are reported and busy is cleared by
 * `reportExport`.
 */
internal suspend fun shareDocument(
    context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo, pendingPdfPath: MutableState<String?>,
    busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) { shareFile(context, exportPdf(context, docId, doc, repo, quality, password), "application/pdf") }

/** Hands the generated PDF to the print service; a null password means the saved one, if any. */
internal suspend fun printDocument(
    context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo, busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) {
    val file = exportPdf(context, docId, doc, repo, quality, password)
    // A typed or empty password is passed through as it is. Null is replaced by the saved
    // password, or by "" when none is stored.
    PrintPdf.print(context, file, password ?: PdfPasswordStore.resolve(context).orEmpty())
}

/**
 * Wraps every export action: it rethrows cancellation, shows any other exception as a long toast,
 * and clears busy whether the block succeeds or fails. Throwables that are not an `Exception` pass
 * through uncaught, though busy is still cleared.
 */
private suspend fun reportExport(context: Context, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        toast(context, UiLabels.format(context, "Export failed: %1\$s", UiLabels.failure(context, e)))
    } finally { setBusy(busy, false) }
}

/**
 * On success the dialog closes. On failure it stays open and shows the error text. Either way busy
 * is cleared in `finally`, so the button becomes usable again.
 */
internal suspend fun renameDocument(
    repo: LibraryRepo, doc: DocumentEntity, name: String, context: Context,
    setShowRename: (Boolean) -> Unit, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit,
) {
    try {
        repo.renameDocument(doc, name)
        setShowRename(false)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        setError(UiLabels.failure(context, e))
    } finally { setBusy(false) }
}
