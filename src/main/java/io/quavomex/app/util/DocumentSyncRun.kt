/*
 * Synchronises the local library with a shared remote store for one tree key, using a scratch
 * folder in the cache that is always removed at the end. It first gives each unlinked local
 * document a new sync id. It then walks the union of local link ids and remote ids in sorted
 * order. For each id it snapshots the local copy and lets SyncProtocol.plan choose whether to
 * upload, apply the remote copy, record a conflict or count a local deletion. The counts come back
 * in a Report.
 */
package io.quavomex.app.util

import android.content.Context
import io.quavomex.app.data.db.SyncLinkEntity
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Links unlinked local documents, then reconciles every known id against the shared remote revisions. */
suspend fun syncDocuments(
    context: Context,
    repo: LibraryRepo,
    treeKey: String,
    transport: SyncTransport
): DocumentSync.Report = coroutineScope {
    // The nanoTime suffix keeps concurrent runs apart, and the finally block deletes the folder
    // even on failure or cancellation.
    val work = File(context.cacheDir, "sync_${System.nanoTime()}").apply { mkdirs() }
    try {
        val docs = repo.documentsNow()
        require(docs.size <= 1_000) { "Sync is limited to1000documents" }
        // Only documents with no link under this tree key get a new id, so a rerun does not create
        // duplicate links.
        val existing = repo.syncLinks(treeKey); docs.filter { d -> existing.none { it.documentId == d.id } }
            .forEach { repo.putSyncLink(SyncLinkEntity(treeKey, SyncProtocol.newId(), it.id)) }
        // Links are read again so the ones just inserted are included.
        val links = repo.syncLinks(treeKey).associateBy { it.syncId }.toMutableMap()
        val remote = SyncExchange.discover(transport).groupBy { it.revision.documentId }
        // Ids known only remotely have no link and no document, so plan sees them as new incoming
        // documents.
        val syncIds = links.keys + remote.keys
        require(syncIds.size <= 1_000) { "Shared library exceeds1000documents" }

        var upload = 0; var download = 0; var deletion = 0; var bytes = 0L
        val conflicts = mutableListOf<DocumentSync.Conflict>()
        for (id in syncIds.sorted()) {
            currentCoroutineContext().ensureActive()
            // Documents are fetched again for each id, so changes made by earlier iterations are
            // visible.
            var link = links[id]; val doc = repo.documentsNow().firstOrNull { it.id == link?.documentId }
            val localFile = File(work, "local.zip")
            val current = doc?.let { SyncSnapshot.capture(repo, it.id, localFile) }
            val incoming = remote[id].orEmpty()
            val remoteHeads = SyncProtocol.heads(incoming.map { it.revision })
            // A link without a base adopts the single remote head when its content equals the
            // local snapshot, so identical copies are not treated as a conflict.
            if (link != null && link.baseRevision == null && current != null &&
                remoteHeads.size == 1 && remoteHeads[0].content == current) {
                link = link.copy(baseRevision = remoteHeads[0].revision, baseContent = current)
                repo.putSyncLink(link)
            }
            val plan = SyncProtocol.plan(link?.baseRevision, link?.baseContent, current, incoming.map { it.revision })
            when (plan.action) {
                SyncProtocol.Action.NONE -> Unit
                SyncProtocol.Action.KEEP_LOCAL_DELETION -> deletion++
                SyncProtocol.Action.CONFLICT -> conflicts += DocumentSync.Conflict(
                    id, doc?.name ?: "Incoming document", doc?.id, plan.incoming.map { it.revision })
                SyncProtocol.Action.UPLOAD_LOCAL -> {
                    require(doc != null && current != null && link != null) { "Missing local snapshot" }
                    // The byte total is shared by uploads and downloads, with a cap of 1L shl 30 =
                    // 1,073,741,824 bytes. It is checked before the transfer starts.
                    bytes += localFile.length(); require(bytes <= 1L shl 30) { "Sync transfer exceeds1GBper run" }
                    val record = SyncExchange.publish(
                        transport, id, listOfNotNull(link.baseRevision), current, localFile,
                        File(work, "commit.json")
                    )
                    repo.putSyncLink(link.copy(baseRevision = record.revision.revision, baseContent = current))
                    upload++
                }
                SyncProtocol.Action.APPLY_REMOTE -> {
                    // The plan must name exactly one incoming revision, otherwise single() throws.
                    val winner = incoming.first { it.revision.revision == plan.incoming.single().revision }
                    bytes += winner.revision.payloadBytes; require(bytes <= 1L shl 30) { "Sync transfer exceeds1GBper run" }
                    val archive = SyncExchange.fetch(transport, winner, File(work, "incoming.zip"))
                    DocumentSync.apply(repo, treeKey, id, link, current, archive, winner.revision, work)
                    download++
                }
            }
            // local.zip is reused on every iteration, so it is cleared before the next capture.
            localFile.delete()
        }
        DocumentSync.Report(upload, download, conflicts, deletion)
    } finally { work.deleteRecursively() }
}
