/*
 * Stores a captured image as a document's next page: after checking that the document exists, it
 * moves the file to a uniquely named path and inserts the page row.
 */
package io.quavomex.app.data.repo

import io.quavomex.app.data.db.PageEntity
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Moves the captured file into app storage and inserts it as the document's last page. */
suspend fun LibraryRepo.appendPage(
    docId: Long,
    published: Ref.ObjectRef<File?>,
    file: File,
): PageEntity {
    if (!dao.documentExists(docId)) throw IllegalArgumentException("Document was deleted")
    // The new position is the highest plus one, so positions 0, 1, 4 give 5, and no pages give 0.
    val pos = (dao.pagesNow(docId).maxOfOrNull { it.position } ?: -1) + 1
    val dir = File(context.filesDir, "pages/$docId").apply {
        if (!mkdirs() && !isDirectory) throw IllegalStateException("Cannot save captured page")
    }
    // The caller gets the destination before the move, so it is set even if the rename or insert
    // then fails.
    val dest = File(dir, "p_${UUID.randomUUID()}.jpg").also { published.element = it }
    if (!file.renameTo(dest)) throw IllegalStateException("Cannot save captured page")
    val page = PageEntity(documentId = docId, position = pos, imagePath = dest.path)
    return page.copy(id = dao.insertPage(page))
}
