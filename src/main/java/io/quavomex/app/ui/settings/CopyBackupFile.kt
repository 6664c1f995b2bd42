/*
 * Copies the bytes behind a content Uri into the target file one buffer at a time. Before each
 * read it checks for coroutine cancellation, and it stops with an exception once the running total
 * passes 200 MB. The scope argument is unused.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class CopyBackupFile(
    private val context: Context,
    private val uri: Uri,
    private val target: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the resolver returns no stream, the elvis branch throws "Cannot read backup".
        context.contentResolver.openInputStream(uri)?.use { source ->
            FileOutputStream(target).use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = source.read(buffer)
                    if (read < 0) break
                    total += read
                    // The limit is 209,715,200 bytes and is checked before the write, so the chunk
                    // that crosses it is never written.
                    require(total <= 200L * 1024L * 1024L) { "Backup exceeds 200 MB" }
                    out.write(buffer, 0, read)
                }
            }
        } ?: error("Cannot read backup")
    }
}
