/*
 * Renames a folder to the trimmed name if the folder still exists and no other folder uses that
 * name, ignoring case.
 */
package io.quavomex.app.data.repo

import io.quavomex.app.data.db.FolderEntity

internal suspend fun LibraryRepo.renameFolder(name: String, folder: FolderEntity) {
    val trimmed = name.trim()
    require(trimmed.isNotEmpty()) { "Enter a name." }

    val current = checkNotNull(dao.foldersNow().firstOrNull { it.id == folder.id }) {
        "Folder was removed"
    }
    val duplicate = dao.foldersNow().any {
        // Skipping its own id lets a case-only change, like docs to Docs, pass.
        it.id != folder.id && it.name.equals(trimmed, ignoreCase = true)
    }
    require(!duplicate) { "That name already exists." }
    // Copies the stored row, not the passed folder, so only the name changes.
    dao.updateFolder(current.copy(name = trimmed))
}
