package io.quavomex.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.net.Uri
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Stand-in camera device for Robolectric runs (the host's part, not the app's). A back camera with
 * a flash unit is registered with Robolectric's camera service, so CameraX finds it and binds the
 * app's preview, capture and analysis to it as on a phone. Robolectric's camera yields no images, so
 * the pictures ImageCapture takes and the frames ImageAnalysis receives come from the image file
 * handed to [install]. Use with `@Config(shadows = [StandInCapture::class, StandInAnalysis::class])`.
 */
object StandInCamera {
    var image: File? = null
    internal var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    fun install(context: Context, image: File) {
        this.image = image
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            // Output sizes by the camera service's own formats: BLOB (JPEG), YCbCr_420_888, and
            // IMPLEMENTATION_DEFINED (preview).
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(640, 480)).addOutputSize(0x23, Size(320, 240)).addOutputSize(0x22, Size(320, 240)).build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Hands the analyzer one frame: the image's luminance as the Y plane of a YUV frame. */
    fun frame() {
        val bitmap = BitmapFactory.decodeFile(image!!.path)
        val luma = ByteArray(bitmap.width * bitmap.height) { i ->
            val c = bitmap.getPixel(i % bitmap.width, i / bitmap.width)
            ((299 * (c shr 16 and 0xFF) + 587 * (c shr 8 and 0xFF) + 114 * (c and 0xFF)) / 1000).toByte()
        }
        val frame = Frame(bitmap.width, bitmap.height, ByteBuffer.wrap(luma))
        val (executor, target) = analyzer!!
        executor.execute { target.analyze(frame) }
    }

    /** Shuts CameraX down, so the next test's app starts it afresh. */
    fun release() {
        analyzer = null
        val done = ProcessCameraProvider.shutdown()
        while (!done.isDone) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    private class Frame(private val w: Int, private val h: Int, private val luma: ByteBuffer) : ImageProxy, ImageInfo {
        private var crop = Rect(0, 0, w, h)
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer() = luma
        })
        override fun getImageInfo() = this
        /** The same frame as a media image, as CameraX hands it to code that reads proxy.image. */
        override fun getImage(): Image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
                override fun getRowStride() = w
                override fun getPixelStride() = 1
                override fun getBuffer() = luma
            })
            override fun close() = Unit
        }
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }
}

/** ImageCapture of the stand-in camera: the picture is a copy of the run's image file. */
@Implements(ImageCapture::class)
class StandInCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val file = options.file!!
        StandInCamera.image!!.copyTo(file, overwrite = true)
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

/** ImageAnalysis of the stand-in camera: the analyzer is kept for [StandInCamera.frame]. */
@Implements(ImageAnalysis::class)
class StandInAnalysis {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        StandInCamera.analyzer = executor to analyzer
    }
}
