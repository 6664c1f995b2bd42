/*
 * Replaces a document with an incoming sync revision after rechecking that neither its sync link
 * nor its content has moved, then verifies the restored copy before linking it. The Ref parameters
 * pass the replaced document and the new id back to the caller; created is set before
 * verification, so it still holds the new id when that check throws.
 */
package io.quavomex.app.util

import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.SyncLinkEntity
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun applyDocumentSync(
    repo: LibraryRepo,
    tree: String,
    expected: SyncLinkEntity?,
    old: Ref.ObjectRef<DocumentEntity?>,
    expectedContent: String?,
    incoming: File,
    work: File,
    created: Ref.ObjectRef<Long?>,
    revision: SyncProtocol.Revision,
    key: String,
) {
    if (repo.syncLinks(tree).firstOrNull { it.syncId == key } != expected) throw IllegalArgumentException("Sync state changed. Retry.")
    old.element = repo.documentsNow().firstOrNull { expected?.documentId == it.id }
    // With no linked document the left side is null, so expectedContent must also be null for this
    // check to pass.
    if (old.element?.let { SyncSnapshot.capture(repo, it.id, File(work, "recheck.zip")) } != expectedContent) throw IllegalArgumentException("Document changed during sync. Retry to preserve your edits.")
    val restored = Backup.restoreDocuments(repo, incoming, File(work, "restore"))
    if (restored.size != 1) throw IllegalArgumentException("Incoming snapshot has multiple documents")
    created.element = restored.single()
    val verify = File(work, "verify.zip")
    val observed = created.element!!
    val verifiedContent = SyncSnapshot.capture(repo, observed, verify)
    if (verifiedContent != revision.content) throw IllegalArgumentException("Restored document verification failed")
    repo.putSyncLink(SyncLinkEntity(tree, key, observed, revision.revision, revision.content))
    // The old record is removed only after the new link has been stored.
    old.element?.let { repo.deleteRecordOnly(it) }
}
