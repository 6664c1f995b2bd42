package io.quavomex.app.data.repo

import io.quavomex.app.data.db.PageEntity

/** Returns the removed page, or null if it was already deleted. */
suspend fun LibraryRepo.deletePage(page: PageEntity): PageEntity? {
    // Re-read by id, so a page already deleted returns null instead of deleting again.
    val current = dao.pageNow(page.id) ?: return null
    dao.deletePage(current)
    // Renumber the remaining pages so positions stay contiguous.
    dao.pagesNow(current.documentId).forEachIndexed { i, p ->
        if (p.position != i) dao.updatePage(p.copy(position = i))
    }
    return current
}
