package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** The size limits every PDF job shares: 200 MB per file, 64 MB of memory, pages rendered at most 3400 px. */
object PdfLimits {
    private const val MAX_BYTES = 200L * 1024L * 1024L

    fun check(file: File) = require(file.isFile && file.length() in 1..MAX_BYTES) { "PDF is empty, unavailable or exceeds 200 MB" }

    /** PDFBox keeps up to 64 MB in memory and spills the rest to temporary files in dir. */
    fun memory(dir: File?): MemoryUsageSetting = MemoryUsageSetting.setupMixed(64L * 1024L * 1024L).setTempDir(dir)

    /** The rendering resolution for a page of the given size in points: maxDpi, lowered so the longer side stays within 3400 px. */
    fun dpi(widthPt: Float, heightPt: Float, maxDpi: Float = 150f): Float {
        require(widthPt.isFinite() && heightPt.isFinite() && widthPt > 0f && heightPt > 0f) { "Invalid PDF page dimensions" }
        return minOf(maxDpi, 3400f * 72f / maxOf(widthPt, heightPt))
    }

    /** Copies a picked PDF into the cache under its own name, within the 200 MB limit. */
    suspend fun copySource(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        val dir = File(context.cacheDir, "pdf_source_${System.nanoTime()}").apply { mkdirs() }
        val out = File(dir, name.substringAfterLast('/').replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "document.pdf" })
        try {
            (context.contentResolver.openInputStream(uri) ?: error("PDF source is unavailable")).use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var bytes = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer); if (count < 0) break
                        bytes += count
                        require(bytes <= MAX_BYTES) { "PDF exceeds 200 MB import limit" }
                        output.write(buffer, 0, count)
                    }
                }
            }
            require(out.length() > 0) { "PDF source is empty" }
            out
        } catch (error: Exception) { dir.deleteRecursively(); throw error }
    }
}
