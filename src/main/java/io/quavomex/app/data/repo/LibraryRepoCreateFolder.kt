package io.quavomex.app.data.repo

import io.quavomex.app.data.db.FolderEntity

/** Create a folder, or return the existing id if one already matches (case-insensitive). */
suspend fun LibraryRepo.createFolder(name: String): Long {
    val n = name.trim()
    if (n.isEmpty()) throw IllegalArgumentException("Enter a name.")
    // Compared after trimming and ignoring case, so "Inbox " reuses an existing "inbox".
    val existing = dao.foldersNow().firstOrNull { it.name.equals(n, ignoreCase = true) }
    if (existing != null) return existing.id
    return dao.insertFolder(FolderEntity(name = n))
}
