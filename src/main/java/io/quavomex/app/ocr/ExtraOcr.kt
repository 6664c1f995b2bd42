/*
 * Manages downloadable Tesseract language models kept under the app's files directory, and runs
 * OCR on a page with them. A single mutex serializes download, remove and recognize, so a model
 * file is never replaced or deleted while another of these three calls uses it. A download streams
 * into a ".download" sibling and is renamed into place only after its byte count and SHA-256 match
 * the catalog entry. recognize hashes the installed file again before each run.
 */
package io.quavomex.app.ocr

import android.content.Context
import com.googlecode.tesseract.android.TessBaseAPI
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.ui.settings.KEY_OCR_MODEL_BASE
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.PageAppearance
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ExtraOcr {
    data class Model(
        val label: String,
        val code: String,
        val url: String,
        val bytes: Long,
        val sha256: String,
    )

    val models: List<Model> = OcrModelCatalog.models

    private val lock = Mutex()

    /**
     * The path given to Tesseract's init is this folder, and Tesseract looks for language files in
     * its tessdata subfolder, which is why file() nests each model there.
     */
    internal fun root(context: Context) = File(context.filesDir, "tesseract")

    fun file(context: Context, model: Model) =
        File(root(context), "tessdata/${model.code}.traineddata")

    /**
     * Checks only the length, so it is cheaper than verified. A file of the right size but with
     * corrupted content still counts as installed here.
     */
    fun installed(context: Context, model: Model): Boolean {
        val target = file(context, model)
        return target.isFile && target.length() == model.bytes
    }

    /**
     * Holding the lock makes deletion wait for any running download or recognition to finish.
     */
    suspend fun remove(context: Context, model: Model) = lock.withLock {
        withContext(Dispatchers.IO) {
            file(context, model).delete()
        }
    }

    fun verified(file: File, model: Model): Boolean {
        if (!file.isFile || file.length() != model.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a". A catalog
        // hash written in uppercase would therefore never match.
        return digest.digest().joinToString("") { "%02x".format(it) } == model.sha256
    }

    // Streams into a temporary file and only installs it once size and SHA-256 match the model.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend fun accept(input: InputStream, target: File, model: Model, progress: (Float) -> Unit = {}) {
        val temporary = File(target.parentFile, "${target.name}.download")
        target.parentFile?.mkdirs()
        try {
            var total = 0L
            val digest = MessageDigest.getInstance("SHA-256")
            temporary.outputStream().use {
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Checked between reads so that cancelling the coroutine stops the transfer,
                    // and the finally block then removes the partial file.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Fails as soon as the stream passes the expected size, instead of writing an
                    // unbounded file first.
                    require(total <= model.bytes) { "Model download is larger than expected" }
                    it.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    // Reports the fraction done, for example 5,000,000 of 20,000,000 bytes gives
                    // 0.25.
                    progress(total.toFloat() / model.bytes)
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            require(total == model.bytes && actual == model.sha256) {
                "Model download verification failed. Try again."
            }
            // After a successful rename the temporary file no longer exists, so the delete in
            // finally does nothing. On any failure it removes the leftover.
            require(temporary.renameTo(target)) { "Cannot install OCR model" }
        } finally {
            temporary.delete()
        }
    }

    suspend fun download(context: Context, model: Model, progress: (Float) -> Unit = {}) {
        // The model base setting points the download at another server that holds the same files.
        val base = context.settingsStore.data.first()[KEY_OCR_MODEL_BASE]
        // Keeps only the last path segment of the catalog URL. A base ending in "/models/" is
        // trimmed to "/models" and then joined with "/eng.traineddata".
        val url = if (base.isNullOrBlank()) model.url else "${base.trimEnd('/')}/${model.url.substringAfterLast('/')}"
        lock.withLock {
            withContext(Dispatchers.IO) {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
                connection.instanceFollowRedirects = false
                try {
                    require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                        "Model server returned ${connection.responseCode}"
                    }
                    // accept throws if the size or hash does not match, and the connection is
                    // closed in finally either way.
                    connection.inputStream.use { accept(it, file(context, model), model, progress) }
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    suspend fun recognize(context: Context, page: PageEntity, label: String) =
        lock.withLock {
        withContext(Dispatchers.IO) {
            // Looks the model up by its label, using the first match.
            val model = models.firstOrNull { it.label == label }
                ?: error("Unknown OCR language")
            // Re-hashes the whole file on every call, so a file that is damaged but has the right
            // length is refused here.
            require(verified(file(context, model), model)) {
                "Download or repair the $label OCR model first"
            }
            currentCoroutineContext().ensureActive()
            val bitmap = PageAppearance.read(context, page, 3400)
            try {
                val tess = try {
                    TessBaseAPI()
                } catch (e: LinkageError) {
                    throw IllegalStateException("OCR native engine is unavailable on this device", e)
                }
                try {
                    require(tess.init(root(context).path, model.code, 1)) {
                        "Cannot load OCR language model"
                    }
                    tess.setImage(bitmap)
                    // A null result becomes "". The check after OCR makes a cancelled caller get a
                    // CancellationException instead of the text, while both finally blocks still
                    // free the engine and then the bitmap.
                    tess.utF8Text.orEmpty().also {
                        currentCoroutineContext().ensureActive()
                    }
                } finally {
                    tess.recycle()
                }
            } finally {
                bitmap.recycle()
            }
        }
    }
}
