package io.quavomex.app.util

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Files prepared for sharing live under cacheDir/share, which R.xml.file_paths exposes through the
 * FileProvider; LibraryRepo.deleteDocument removes a document's folder with the document.
 */
object ExportStore {
    fun directory(context: Context): File = folder(File(context.cacheDir, "share"))

    fun documentDirectory(context: Context, docId: Long): File = folder(File(directory(context), "documents/$docId"))

    private fun folder(dir: File) = dir.also { check(it.isDirectory || it.mkdirs()) { "Cannot create export folder" } }

    /** Stores the files flat, by name and in list order, in one ZIP; only a finished archive is renamed into place. */
    suspend fun zipFiles(parts: List<File>, out: File): File = withContext(Dispatchers.IO) {
        require(parts.isNotEmpty()) { "No files to export" }
        val pending = File(out.parentFile, ".${out.name}.${System.nanoTime()}.pending")
        try {
            ZipOutputStream(pending.outputStream().buffered()).use { zip ->
                parts.forEach { part ->
                    require(part.isFile) { "Missing exported page" }
                    zip.putNextEntry(ZipEntry(part.name))
                    part.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            check(pending.renameTo(out)) { "Cannot save split export" }
            out
        } finally { pending.delete() }
    }
}
