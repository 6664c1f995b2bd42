// Stand-in for Tesseract4Android's TessBaseAPI (not served; its native engine cannot run on this
// JVM): only the members the app calls. It hands the image and the model folder to Debian's
// `tesseract` command (package tesseract-ocr), which does the recognition.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File

class TessBaseAPI {
    private var tessdata: File? = null
    private var language = ""
    private var image: File? = null

    /** [datapath] is the folder that holds `tessdata/`; false when the language's model is not there. */
    fun init(datapath: String, language: String, oem: Int): Boolean {
        val dir = File(datapath, "tessdata")
        if (!language.split('+').all { File(dir, "$it.traineddata").isFile }) return false
        tessdata = dir
        this.language = language
        return true
    }

    /** Copies the pixels out, as the engine does, so the caller may recycle the bitmap afterwards. */
    fun setImage(bitmap: Bitmap) {
        image?.delete()
        image = writeImage(bitmap)
    }

    val utF8Text: String?
        get() = tesseractText(checkNotNull(image) { "No image set" }, language, tessdata)

    fun recycle() {
        image?.delete()
        image = null
    }
}

/** Writes the bitmap as a binary PPM, which the `tesseract` command reads. */
internal fun writeImage(bitmap: Bitmap): File {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 3)
    pixels.forEachIndexed { i, p ->
        bytes[i * 3] = (p shr 16).toByte()
        bytes[i * 3 + 1] = (p shr 8).toByte()
        bytes[i * 3 + 2] = p.toByte()
    }
    val file = File.createTempFile("ocr", ".ppm")
    file.outputStream().use {
        it.write("P6\n$width $height\n255\n".toByteArray())
        it.write(bytes)
    }
    return file
}

/** Runs `tesseract` on [image] in [language], with the models of [tessdata] (Debian's own when null). */
internal fun tesseractText(image: File, language: String, tessdata: File?): String {
    val command = mutableListOf("tesseract", image.path, "stdout", "-l", language)
    if (tessdata != null) command += listOf("--tessdata-dir", tessdata.path)
    val errors = File.createTempFile("ocr", ".log")
    try {
        val process = ProcessBuilder(command).redirectError(errors).start()
        val text = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        check(code == 0) { "tesseract failed ($code): ${errors.readText().trim()}" }
        return text.trim()
    } finally {
        errors.delete()
    }
}
