package io.quavomex.app.ui.doc

import android.content.Context
import android.content.Intent
import android.widget.Toast
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import androidx.core.content.FileProvider
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.db.TagEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.ui.settings.KEY_SHOW_PAGE_DETAILS
import io.quavomex.app.ui.settings.KEY_SHOW_TAGS
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.util.PdfPasswordStore
import io.quavomex.app.util.PrintPdf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

private fun docsValue(docs: androidx.compose.runtime.State<List<DocumentEntity>>): List<DocumentEntity> = docs.value

private fun pagesValue(pages: androidx.compose.runtime.State<List<PageEntity>>): List<PageEntity> = pages.value

internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun setPendingPdfPath(pendingPdfPath: MutableState<String?>, path: String?) { pendingPdfPath.value = path }

private fun pendingPdfPathValue(pendingPdfPath: MutableState<String?>): String? = pendingPdfPath.value

internal fun onPdfPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingPdfPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    context: android.content.Context,
    uri: android.net.Uri?,
) {
    val src = pendingPdfPathValue(pendingPdfPath)?.let { java.io.File(it) }
    if (uri != null && src != null) {
        setBusy(busy, true)
        // Copy the exported PDF to the location the user picked; a failed write is reported, not thrown.
        scope.launchSavePdf(context, uri, src, busy, pendingPdfPath)
    } else {
        // A cancelled picker (null uri) or a missing source path still clears the pending path, so
        // a stale export is never written later.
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

internal fun importImages(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    context: android.content.Context,
    repo: LibraryRepo,
    docId: Long,
    uris: List<android.net.Uri>,
    captured: Boolean,
) {
    // An empty selection or a second request while busy is dropped, not queued.
    if (uris.isEmpty() || isBusy(busy)) return
    // Snapshot of the list so the loop does not depend on the caller's list after launch.
    val selected = uris.toList()
    setBusy(busy, true)
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            selected.forEach { uri ->
                if (captured) repo.addCapturedPage(docId, uri, selected.size > 1) else repo.addPage(docId, uri)
            }
        } catch (ce: CancellationException) {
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

internal suspend fun exportPdf(
    context: Context,
    docId: Long,
    entity: DocumentEntity?,
    repo: LibraryRepo,
    quality: PdfTool.Quality,
    password: String?,
): File {
    // A missing entity still exports, under the name "document".
    val docName = entity?.name ?: "document"
    val out = PdfTool.exportDestination(context, docId, docName)
    PdfTool.createPdf(context, repo.pagesNow(docId), out, quality, password = password)
    return out
}

internal fun shareFile(context: Context, file: File, mime: String) {
    // The authority must match the FileProvider declared for this package with the ".files"
    // suffix, otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Grants the receiving app temporary read access to the content URI.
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

internal val Preferences.showPageDetails: Boolean get() = this[KEY_SHOW_PAGE_DETAILS] != "no"

/** Generates the PDF, then asks for a save location; `onPdfPicked` copies it there. */
internal suspend fun exportDocument(
    savePdf: ManagedActivityResultLauncher<String, Uri?>, context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo,
    pendingPdfPath: MutableState<String?>, busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) {
    val file = exportPdf(context, docId, doc, repo, quality, password)
    setPendingPdfPath(pendingPdfPath, file.path)
    savePdf.launch(file.name)
}

internal suspend fun shareDocument(
    context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo, pendingPdfPath: MutableState<String?>,
    busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) { shareFile(context, exportPdf(context, docId, doc, repo, quality, password), "application/pdf") }

/** Hands the generated PDF to the print service; a null password means the saved one, if any. */
internal suspend fun printDocument(
    context: Context, docId: Long, doc: DocumentEntity?, repo: LibraryRepo, busy: MutableState<Boolean>, quality: PdfTool.Quality, password: String?,
) = reportExport(context, busy) {
    val file = exportPdf(context, docId, doc, repo, quality, password)
    PrintPdf.print(context, file, password ?: PdfPasswordStore.resolve(context).orEmpty())
}

private suspend fun reportExport(context: Context, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        toast(context, UiLabels.format(context, "Export failed: %1\$s", UiLabels.failure(context, e)))
    } finally { setBusy(busy, false) }
}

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
