package io.quavomex.app.ocr

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.util.PageAppearance
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** Text recognition through Google ML Kit and the extra OCR models. */
object OcrTool {
    const val AUTO = "Auto"

    val scripts: List<String> = buildList {
        add(AUTO)
        addAll(listOf("Latin", "Devanagari", "Chinese", "Japanese", "Korean"))
        addAll(listOf("Chinese Simplified", "Chinese Traditional"))
        addAll(ExtraOcr.models.map { it.label })
    }

    // One client per script, created on first use and reused afterwards.
    private val recognizers = LinkedHashMap<String, TextRecognizer>()

    /**
     * Guards the map against concurrent getOrPut. Chinese Simplified and Chinese Traditional each
     * get their own client with the same options.
     */
    @Synchronized
    private fun recognizer(script: String): TextRecognizer = recognizers.getOrPut(script) {
        when (script) {
            "Korean" -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
            "Chinese Simplified", "Chinese Traditional", "Chinese" ->
                TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            "Japanese" -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
            "Latin" -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            "Devanagari" -> TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build())
            else -> error("Unsupported OCR script")
        }
    }

    suspend fun recognize(context: Context, imagePath: String, script: String = "Latin"): String =
        recognize(context, PageEntity(0L, 0L, 0, imagePath), script)

    /** Reads the page once and tries the built-in scripts, returning the text and the script it was read with. */
    suspend fun recognizeDetect(context: Context, page: PageEntity): Pair<String, String> {
        // Chinese runs last; the first result with at least 40 non-blank characters wins,
        // otherwise the longest result is returned.
        val order = listOf("Latin", "Devanagari", "Japanese", "Korean", "Chinese")
        val bitmap = requireNotNull(withContext(Dispatchers.IO) { PageAppearance.read(context, page, 2600) })
        var last: Task<*>? = null
        return try {
            var best = "" to "Latin"
            for (script in order) {
                // Stops before starting another model pass once cancelled.
                coroutineContext.ensureActive()
                val result = try {
                    recognizer(script).process(InputImage.fromBitmap(bitmap, 0)).also { last = it }.await().text
                } catch (e: Exception) {
                    // Rethrown so cancellation ends the loop instead of being counted as an empty
                    // result.
                    if (e is CancellationException) throw e
                    ""
                }
                // A strict comparison means the earlier script in the order keeps a tie. For
                // example, if Latin yields 30 characters and Japanese yields 45, Japanese wins and
                // is returned at once.
                if (result.trim().length > best.first.trim().length) best = result to script
                if (best.first.trim().length >= 40) return best
            }
            best
        } finally {
            // Runs on the early return too. The shared bitmap is recycled once the last pass's task
            // completes, so a cancelled await cannot recycle it while ML Kit may still be reading it.
            val task = last
            if (task == null) { if (!bitmap.isRecycled) bitmap.recycle() }
            else task.addOnCompleteListener(Runnable::run) { if (!bitmap.isRecycled) bitmap.recycle() }
        }
    }

    suspend fun recognize(context: Context, page: PageEntity, script: String = "Latin"): String {
        if (ExtraOcr.models.any { it.label == script }) return ExtraOcr.recognize(context, page, script)
        return recognizeBitmap({ PageAppearance.read(context, page, 3400) }) { bitmap ->
            recognizer(script).process(InputImage.fromBitmap(bitmap, 0))
        }.text
    }

    /** Decodes a bitmap on the IO dispatcher, runs [process] on it and recycles the bitmap afterwards. */
    internal suspend fun <T> recognizeBitmap(
        decode: () -> Bitmap?,
        process: (Bitmap) -> Task<T>,
    ): T {
        var decoded: Bitmap? = null
        var releasedByCompletion = false
        try {
            withContext(Dispatchers.IO) { decoded = decode() }
            coroutineContext.ensureActive()

            // Once the task exists, its completion recycles the bitmap, even if this coroutine
            // is cancelled while awaiting it.
            val bitmap = requireNotNull(decoded)
            val task = process(bitmap)
            // The listener runs on whichever thread completes the task. From here on the task owns
            // the bitmap, so a cancelled await cannot recycle it while ML Kit may still be reading
            // it.
            task.addOnCompleteListener(Runnable::run) { if (!bitmap.isRecycled) bitmap.recycle() }
            releasedByCompletion = true
            return task.await()
        } finally {
            // Recycles only when no task took ownership, for example when decode returned null or
            // process threw.
            if (!releasedByCompletion) decoded?.let { if (!it.isRecycled) it.recycle() }
        }
    }
}
