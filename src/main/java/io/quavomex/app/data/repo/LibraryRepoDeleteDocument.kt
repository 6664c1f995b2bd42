package io.quavomex.app.data.repo

import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.PageEntity

/** Remove a document if it still exists. Returns it with the pages it had, or null if already deleted. */
suspend fun LibraryRepo.deleteDocument(doc: DocumentEntity): Pair<DocumentEntity, List<PageEntity>>? {
    val current = dao.documentsNow().firstOrNull { it.id == doc.id } ?: return null
    // Pages are read before the delete so they can be returned alongside the document.
    val pages = dao.pagesNow(current.id)
    dao.deleteDocument(current)
    return current to pages
}
