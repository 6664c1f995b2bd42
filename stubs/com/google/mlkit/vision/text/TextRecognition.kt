// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text; the Chinese, Devanagari,
// Japanese and Korean artifacts are not served and ML Kit's native code cannot run on this JVM):
// only the members the app calls. Each recognizer hands the image to Debian's `tesseract` command
// with the language of its script (packages tesseract-ocr-eng, -chi-sim, -hin, -jpn, -kor).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.googlecode.tesseract.android.tesseractText
import com.googlecode.tesseract.android.writeImage
import java.util.concurrent.Executors

/** The options of one script: the Tesseract language that reads it. */
abstract class RecognizerScript internal constructor(internal val language: String)

class Text(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val worker = Executors.newCachedThreadPool { Thread(it, "text-recognition").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: RecognizerScript): TextRecognizer = object : TextRecognizer {
        // Runs in the background like the library; the image is read there, so the caller keeps the
        // bitmap alive until the task completes.
        override fun process(image: InputImage): Task<Text> {
            val result = TaskCompletionSource<Text>()
            worker.execute {
                try {
                    val source = requireNotNull(image.bitmap) { "Only bitmaps are read" }
                    val upright = if (image.rotationDegrees == 0) source else Bitmap.createBitmap(
                        source, 0, 0, source.width, source.height,
                        Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
                    )
                    val file = writeImage(upright)
                    if (upright !== source) upright.recycle()
                    try {
                        result.setResult(Text(tesseractText(file, options.language, null)))
                    } finally {
                        file.delete()
                    }
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            return result.task
        }
    }
}
