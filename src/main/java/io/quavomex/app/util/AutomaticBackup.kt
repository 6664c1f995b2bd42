/*
 * Schedules a daily backup job and performs one backup run. The library is exported to a scratch
 * zip, copied into a new document under the chosen tree, then read back and hashed to confirm the
 * copy. On failure the created document is removed and the error rethrown, and the scratch zip is
 * deleted either way.
 */
package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import io.quavomex.app.data.repo.LibraryRepo

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AutomaticBackup {
    private const val WORK = "quavomex-automatic-backup"

    /**
     * Disabling cancels the named job. Enabling enqueues under the same name with UPDATE, so
     * repeated calls replace the existing schedule's constraints.
     */
    fun configure(context: Context, enabled: Boolean, wifiOnly: Boolean) {
        val manager = WorkManager.getInstance(context)
        if (!enabled) {
            manager.cancelUniqueWork(WORK)
            return
        }
        // Wi-Fi only maps to an unmetered network, and battery-not-low applies either way.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.NOT_REQUIRED)
            .build()
        manager.enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AutomaticBackupWorker>(24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build(),
        )
    }

    /**
     * Returns the new document's display name and runs on the IO dispatcher because export, copy
     * and hashing block.
     */
    suspend fun save(context: Context, tree: Uri): String = withContext(Dispatchers.IO) {
        val scratch = File(context.cacheDir, "automatic_backup_${System.nanoTime()}.zip")
        var destination: Uri? = null
        try {
            val repo = LibraryRepo(context)
            Backup.exportZip(repo, scratch)
            // createDocument needs the document URI of the tree's root as its parent, not the tree
            // URI itself.
            val treeParent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val name = "quavomex_auto_${System.currentTimeMillis()}.zip"
            // Kept outside the try so the catch can delete a document created but not fully
            // written or verified.
            destination = DocumentsContract.createDocument(context.contentResolver, treeParent, "application/zip", name)
                ?: error("Provider cannot create a backup here")
            context.contentResolver.openOutputStream(destination, "w")?.use { output ->
                scratch.inputStream().use { it.copyTo(output) }
            } ?: error("Provider cannot write backup")
            // Read the saved copy back and compare it with the local archive
            val saved = context.contentResolver.openInputStream(destination)?.use(::digest)
                ?: error("Cannot verify saved backup")
            // Comparing full-content SHA-256 hashes makes a truncated or altered copy fail here.
            require(saved.contentEquals(scratch.inputStream().use(::digest))) { "Saved backup verification failed" }
            name
        } catch (failure: Exception) {
            destination?.let {
                try {
                    DocumentsContract.deleteDocument(context.contentResolver, it)
                } catch (ignored: Exception) {
                }
            }
            // Deletion errors are swallowed so the original failure is what callers see.
            throw failure
        } finally {
            scratch.delete()
        }
    }

    /**
     * Reads the stream to its end, closes it, and returns the SHA-256 hash.
     */
    fun digest(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        input.use {
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest()
    }
}
