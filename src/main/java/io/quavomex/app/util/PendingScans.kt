package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import io.quavomex.app.data.repo.LibraryRepo
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crash-safe capture storage. Scans are staged in `filesDir` (persistent) the instant they're
 *  captured. A later process start imports whatever's still sitting there older than [MIN_AGE_MS]
 *  as a new document, so pages shot moments before a crash/reboot/force-close are never lost. */
object PendingScans {

    /**
     * Files younger than this may belong to a capture this process is still handling, so recover()
     * leaves them alone.
     */
    private const val MIN_AGE_MS = 60_000L

    fun dir(context: Context) = File(context.filesDir, "pending_scans").apply { mkdirs() }

    /** Stage a freshly captured page. Prefers a rename, falling back to a copy-then-delete when the
     *  rename fails (e.g. the source is on a different mount). */
    suspend fun stage(context: Context, source: File): File = withContext(Dispatchers.IO) {
        // The name carries the staging time; recover() orders pages by file time, then by this
        // number, which the clock resets at reboot.
        val dest = File(dir(context), "scan_${System.nanoTime()}.jpg")
        // renameTo reports failure by returning false rather than throwing, so the copy path runs
        // instead.
        if (!source.renameTo(dest)) {
            source.copyTo(dest)
            source.delete()
        }
        dest
    }

    /** Stage an image from a content [Uri] by copying it through the content resolver. */
    suspend fun stageUri(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val dest = File(dir(context), "scan_${System.nanoTime()}.jpg")
        (context.contentResolver.openInputStream(uri) ?: error("Cannot read image")).use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        dest
    }

    /** Import any staged scans old enough to have outlived their process (i.e. the process that
     *  staged them died — crash/reboot/force-close) as pages of one new document.
     *  Returns the number of pages recovered (0 if there were none). */
    suspend fun recover(context: Context): Int = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // listFiles gives null when the directory can't be listed, which counts as nothing to
        // recover.
        val pending = dir(context).listFiles { f ->
            f.isFile && f.extension == "jpg" && (now - f.lastModified()) > MIN_AGE_MS
        }?.sortedWith(compareBy({ it.lastModified() }, { it.name.length }, { it.name })) ?: return@withContext 0
        if (pending.isEmpty()) return@withContext 0

        val repo = LibraryRepo(context)
        // The document exists before any page is added and is removed below if no page makes it
        // in.
        val docId = repo.createDocument(Naming.applyTemplate("Scan {DATE}_{TIME}"))
        var recovered = 0
        for (file in pending) {
            try {
                repo.addPage(docId, Uri.fromFile(file))
                recovered++
                file.delete()
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below doesn't swallow coroutine cancellation.
                throw e
            } catch (_: Exception) {
                // A corrupt staged file shouldn't take out the rest of the batch — skip it, keep it
                // behind for the next start instead of deleting it.
            }
        }
        // If nothing could be salvaged out of the dir, don't leave an empty document behind.
        if (recovered == 0) repo.documentsNow().firstOrNull { it.id == docId }?.let { repo.deleteDocument(it) }
        recovered
    }
}
