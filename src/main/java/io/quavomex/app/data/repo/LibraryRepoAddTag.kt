/*
 * Adds a tag to an existing document, reusing any tag of that document whose trimmed name already
 * matches.
 */
package io.quavomex.app.data.repo

import io.quavomex.app.data.db.TagEntity

/** Returns the tag id (existing or new). */
suspend fun LibraryRepo.addTag(name: String, docId: Long): Long {
    val n = name.trim()
    if (n.isEmpty()) throw IllegalArgumentException("Enter a name.")
    if (!dao.documentExists(docId)) throw IllegalArgumentException("Document was deleted")
    // The match ignores case, so "Draft" returns the id of an existing "draft" tag.
    val existing = dao.tagsNow(docId).firstOrNull { it.name.equals(n, ignoreCase = true) }
    if (existing != null) return existing.id
    return dao.insertTag(TagEntity(name = n, documentId = docId))
}
