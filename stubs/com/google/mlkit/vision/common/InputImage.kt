// Stand-in for ML Kit's InputImage (ML Kit's native code cannot run on this JVM): only the members
// the app calls. It keeps the bitmap or camera frame for the text and barcode stand-ins.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(
    internal val bitmap: Bitmap?,
    internal val mediaImage: Image?,
    internal val rotationDegrees: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, rotationDegrees)

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(null, image, rotationDegrees)
    }
}
