// Stand-in for ML Kit barcode scanning (its native code cannot run on this JVM): only the members
// the app calls. It hands the image's brightness to ZXing (com.google.zxing:core), which finds and
// decodes every code in it.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

interface BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>>
    fun close()
}

object BarcodeScanning {
    private val formats = mapOf(
        BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
        BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
        BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
        BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
        BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
        BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
        BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
        BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
        BarcodeFormat.ITF to Barcode.FORMAT_ITF,
        BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
        BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
        BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
        BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
    )

    @JvmStatic
    fun getClient(): BarcodeScanner = object : BarcodeScanner {
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()

        // The image is read in the background, like the library; the caller keeps it open until the
        // task completes.
        override fun process(image: InputImage): Task<List<Barcode>> {
            val result = TaskCompletionSource<List<Barcode>>()
            worker.execute {
                try {
                    result.setResult(decode(image))
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            return result.task
        }

        override fun close() {
            worker.shutdown()
        }
    }

    private fun decode(image: InputImage): List<Barcode> {
        var (width, height, luminance) = luminance(image)
        // Turns the frame upright, as ML Kit does with the rotation it is given.
        repeat(image.rotationDegrees / 90 % 4) {
            val turned = ByteArray(luminance.size)
            for (y in 0 until height) for (x in 0 until width) {
                turned[x * height + (height - 1 - y)] = luminance[y * width + x]
            }
            luminance = turned
            width = height.also { height = width }
        }
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        val found = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return found.map { Barcode(it.text, formats[it.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN) }
    }

    /** Width, height and one brightness byte a pixel: the Y plane of a camera frame, or a bitmap's. */
    private fun luminance(image: InputImage): Triple<Int, Int, ByteArray> {
        image.bitmap?.let { bitmap ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val bytes = ByteArray(pixels.size) {
                val p = pixels[it]
                (((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte()
            }
            return Triple(bitmap.width, bitmap.height, bytes)
        }
        val frame = requireNotNull(image.mediaImage)
        val plane = frame.planes[0]
        val buffer = plane.buffer.duplicate()
        val bytes = ByteArray(frame.width * frame.height)
        for (y in 0 until frame.height) for (x in 0 until frame.width) {
            bytes[y * frame.width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
        }
        return Triple(frame.width, frame.height, bytes)
    }
}
