/*
 * Stores each page's list index as its position, once the list has no duplicate ids and names
 * exactly the stored pages of one document.
 */
package io.quavomex.app.data.repo

import io.quavomex.app.data.db.PageEntity

internal suspend fun LibraryRepo.reorderPages(pages: List<PageEntity>) {
    require(pages.map { it.id }.distinct().size == pages.size) { "Duplicate pages" }
    // An empty list passes the duplicate check and writes nothing.
    if (pages.isEmpty()) return

    // All pages must belong to one document.
    require(pages.map { it.documentId }.distinct().size == 1) { "Pages changed. Reopen the document before reordering." }
    val current = dao.pagesNow(pages.first().documentId).associateBy { it.id }
    // Set equality fails if the list omits a stored page, for example 3 of 4, or names an unknown
    // one.
    require(current.keys == pages.map { it.id }.toSet()) { "Pages changed. Reopen the document before reordering." }
    // Positions start at 0, so the third page in the list gets 2.
    pages.forEachIndexed { index, page ->
        dao.updatePage(current.getValue(page.id).copy(position = index))
    }
}
