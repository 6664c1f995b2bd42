package io.quavomex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File

/** Decodes images upright (per their EXIF orientation), with the longer side at most maxDim. */
object ImageDecode {
    /** The caller owns the returned bitmap. */
    fun read(context: Context, uri: Uri, maxDim: Int): Bitmap {
        fun open() = context.contentResolver.openInputStream(uri) ?: error("Cannot read image")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && maxDim > 0) { "Invalid image dimensions" }
        // Power-of-two subsampling keeps the decoded long side between maxDim and twice maxDim.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        val decoded = open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IllegalArgumentException("Unsupported image")
        val degrees = runCatching {
            when (open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f
            }
        }.getOrDefault(0f)
        val scale = minOf(1f, maxDim.toFloat() / maxOf(decoded.width, decoded.height))
        if (scale == 1f && degrees == 0f) return decoded
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    /** Like read for a file path, but gives null when the image cannot be decoded. */
    fun preview(context: Context, path: String, maxDim: Int): Bitmap? =
        runCatching { read(context, Uri.fromFile(File(path)), maxDim) }.getOrNull()
}
