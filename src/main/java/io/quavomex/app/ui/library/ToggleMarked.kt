/*
 * Flips a document's marked flag by writing its negation through the repo.
 */
package io.quavomex.app.ui.library

import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo

internal suspend fun toggleMarked(repo: LibraryRepo, doc: DocumentEntity) {
    repo.setMarked(doc, !doc.marked)
}
