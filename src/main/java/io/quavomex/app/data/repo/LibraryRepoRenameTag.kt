/*
 * Renames a tag to the trimmed name if the tag still exists among its document's tags and no
 * sibling tag uses the name, ignoring case.
 */
package io.quavomex.app.data.repo

import io.quavomex.app.data.db.TagEntity

internal suspend fun LibraryRepo.renameTag(name: String, tag: TagEntity) {
    val trimmed = name.trim()
    require(trimmed.isNotEmpty()) { "Enter a name." }

    val current = checkNotNull(dao.tagsNow(tag.documentId).firstOrNull { it.id == tag.id }) {
        "Tag was removed"
    }
    // Uniqueness is checked only within tag.documentId, so tags of other documents may share the
    // name.
    val duplicate = dao.tagsNow(tag.documentId).any {
        it.id != tag.id && it.name.equals(trimmed, ignoreCase = true)
    }
    require(!duplicate) { "That name already exists." }
    dao.updateTag(current.copy(name = trimmed))
}
