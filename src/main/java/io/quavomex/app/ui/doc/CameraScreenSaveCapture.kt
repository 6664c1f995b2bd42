/*
 * Brings Compose state back in line with the repository after a save that may not have finished,
 * treating the stored pages as the truth.
 */
package io.quavomex.app.ui.doc

import androidx.compose.runtime.MutableState
import io.quavomex.app.data.repo.LibraryRepo

// Refreshes the page count and latest page; a document left without pages is deleted.
internal suspend fun rollbackPartialSave(
    documentId: MutableState<Long?>,
    repo: LibraryRepo,
    pageCount: MutableState<Int>,
    latestPage: MutableState<Long?>,
) {
    // Without a document id, nothing was created, so there is nothing to reconcile.
    val id = getDocumentId(documentId) ?: return
    val pages = repo.pagesNow(id)
    setPageCount(pageCount, pages.size)
    // This is the id of the last listed page, or null when none remain.
    setLatestPage(latestPage, pages.lastOrNull()?.id)
    if (pages.isEmpty()) {
        // If no document with this id is found, deletion is skipped but the id is still cleared.
        repo.documentsNow().firstOrNull { it.id == id }?.let { repo.deleteDocument(it) }
        setDocumentId(documentId, null)
    }
}

private fun getDocumentId(state: MutableState<Long?>): Long? = state.value

private fun setDocumentId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPageCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun setLatestPage(state: MutableState<Long?>, value: Long?) { state.value = value }
