/*
 * Coordinates document syncing between the library and a sync transport. run and resolve both take
 * one shared mutex and then move their work to the IO dispatcher, so a sync pass and a conflict
 * resolution never run at the same time. preview loads one incoming revision through ownedPreview.
 * apply runs a repository transaction and deletes page directories afterwards, choosing which ones
 * by whether the transaction succeeded.
 */
package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.SyncLinkEntity
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object DocumentSync {
    data class Report(
        val uploaded: Int,
        val received: Int,
        val conflicts: List<Conflict>,
        val localDeletions: Int,
    )

    data class Conflict(
        val syncId: String,
        val name: String,
        val localId: Long?,
        val incoming: List<String>,
    )

    data class Preview(val name: String, val pages: Int, val updatedAt: Long, val text: String, val thumbnail: Bitmap?)
    enum class Resolution { KEEP_THIS_DEVICE, USE_INCOMING }
    /**
     * Shared by run and resolve. A kotlinx Mutex is not reentrant, so calling either one from
     * inside the other would suspend forever.
     */
    private val mutex = Mutex()
    suspend fun run(
        context: Context,
        treeKey: String,
        transport: SyncTransport,
        repo: LibraryRepo = LibraryRepo(context),
    ): Report = mutex.withLock {
        withContext(Dispatchers.IO) { syncDocuments(context, repo, treeKey, transport) }
    }

    // Recycles the loaded thumbnail unless the preview was handed to the caller.
    internal suspend fun ownedPreview(load: suspend () -> Preview?): Preview {
        var pending: Preview? = null
        try {
            withContext(Dispatchers.IO) {
                pending = load()
            }
            // Checks for cancellation after leaving the IO context, so a preview that finishes
            // loading after the caller was cancelled reaches the catch and is recycled.
            coroutineContext.ensureActive()
            return requireNotNull(pending).also { pending = null }
        } catch (error: Throwable) {
            pending?.thumbnail?.takeUnless { it.isRecycled }?.recycle()
            throw error
        }
    }

    suspend fun preview(context: Context, transport: SyncTransport, syncId: String, revision: String): Preview =
        ownedPreview { loadSyncPreview(context, transport, syncId, revision) }

    suspend fun resolve(
        context: Context,
        tree: String,
        transport: SyncTransport,
        syncId: String,
        selectedRevision: String,
        resolution: Resolution,
        repo: LibraryRepo = LibraryRepo(context),
    ) = mutex.withLock {
        withContext(Dispatchers.IO) {
            DocumentSyncResolveAction(context, transport, repo, tree, resolution, syncId, selectedRevision).resolve()
        }
    }

    internal suspend fun apply(
        repo: LibraryRepo,
        tree: String,
        key: String,
        expected: SyncLinkEntity?,
        expectedContent: String?,
        file: File,
        revision: SyncProtocol.Revision,
        work: File,
    ) {
        // These holders let the transaction block pass out the id of any newly created document
        // and the entity it replaced.
        val created = Ref.ObjectRef<Long?>()
        val old = Ref.ObjectRef<DocumentEntity?>()
        try {
            repo.transaction {
                applyDocumentSync(repo, tree, expected, old, expectedContent, file, work, created, revision, key)
            }
        } catch (error: Exception) {
            // On failure, the pages of a document created during the failed transaction are
            // deleted so they are not left orphaned.
            created.element?.let { repo.removePageDirectory(it) }
            throw error
        }
        // The old document's pages are removed only after the transaction succeeds, so a failure
        // keeps them intact.
        old.element?.let { repo.removePageDirectory(it.id) }
    }
}
