/*
 * Resolves one pending sync conflict for a single document. It reads that document's remote
 * revisions and local link, then either republishes this device's snapshot over all current heads
 * or merges a chosen incoming head into a new revision and applies it locally. Every intermediate
 * package lives in a per-call cache directory that is deleted afterwards.
 */
package io.quavomex.app.util

import android.content.Context
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File

/** Applies an explicit user decision for one pending sync conflict. */
internal class DocumentSyncResolveAction(
    private val context: Context,
    private val transport: SyncTransport,
    private val repo: LibraryRepo,
    private val tree: String,
    private val resolution: DocumentSync.Resolution,
    private val syncId: String,
    private val selectedRevision: String
) {
    suspend fun resolve() {
        // The nanoTime suffix gives each call its own scratch directory for package and commit
        // files.
        val work = File(context.cacheDir, "sync_resolution_${System.nanoTime()}").apply { mkdirs() }
        try {
            val remote = SyncExchange.discover(transport).filter { it.revision.documentId == syncId }
            val heads = SyncProtocol.heads(remote.map { it.revision })
            val link = repo.syncLinks(tree).firstOrNull { it.syncId == syncId }
            val doc = repo.documentsNow().firstOrNull { it.id == link?.documentId }
            val localPackage = File(work, "local.zip")
            val local = doc?.let { SyncSnapshot.capture(repo, it.id, localPackage) }
            // Parents are every remote head plus the last synced base, without duplicates; for
            // example, two heads where one equals the base give two parents.
            val parents = (heads.map { it.revision } + listOfNotNull(link?.baseRevision)).distinct()
            // This runs before any publish, so too many parents fails with nothing written
            // remotely.
            require(parents.size <= 15) { "Too many conflicting versions. Nothing was replaced." }
            when (resolution) {
                DocumentSync.Resolution.KEEP_THIS_DEVICE -> {
                    require(link != null && doc != null && local != null) { "No local version to keep" }
                    val published = SyncExchange.publish(transport, syncId, parents, local, localPackage, File(work, "commit.json"))
                    repo.putSyncLink(link.copy(baseRevision = published.revision.revision, baseContent = local))
                }
                DocumentSync.Resolution.USE_INCOMING -> {
                    // The chosen revision must still be a current head, or resolution stops.
                    val incomingDescriptor = checkNotNull(
                        remote.firstOrNull { it.revision.revision == selectedRevision && it.revision in heads }
                    ) { "Incoming version changed. Sync again before choosing." }
                    val incoming = SyncExchange.fetch(transport, incomingDescriptor, File(work, "incoming.zip"))
                    // Publish unsynced device content so the merge keeps it as a parent.
                    val preserved = local?.takeIf { it != link?.baseContent }?.let {
                        // Local content is published only when it differs from the stored base,
                        // with that base as its sole parent.
                        SyncExchange.publish(transport, syncId, listOfNotNull(link?.baseRevision), it, localPackage, File(work, "preserve.json"))
                    }
                    val mergeParents = (parents + listOfNotNull(preserved?.revision?.revision)).distinct()
                    // The merge carries the incoming content, with the heads, the base and any
                    // preserved revision as parents.
                    val merged = SyncExchange.publish(transport, syncId, mergeParents, incomingDescriptor.revision.content, incoming, File(work, "merge.json"))
                    DocumentSync.apply(repo, tree, syncId, link, local, incoming, merged.revision, work)
                }
            }
        } finally {
            // Runs even when a check or publish throws.
            work.deleteRecursively()
        }
    }
}
