/*
 * Moves a nonempty set of documents to folderId. The folder is checked only when non-null, and
 * nothing is written unless every document still exists.
 */
package io.quavomex.app.data.repo

internal suspend fun LibraryRepo.moveDocuments(documentIds: Set<Long>, folderId: Long?) {
    require(documentIds.isNotEmpty()) { "Select at least one document." }

    if (folderId != null) {
        val targetExists = dao.foldersNow().any { it.id == folderId }
        require(targetExists) { "Folder was removed" }
    }

    val targets = dao.documentsNow().filter { it.id in documentIds }
    // Any missing id shortens targets, so this fails before any move.
    require(targets.size == documentIds.size) { "Document was deleted" }

    targets.forEach { document ->
        dao.move(document.id, folderId)
    }
}
