/*
 * Recycles the held bitmap when a Compose disposable effect ends, skipping null or already
 * recycled ones.
 */
package io.quavomex.app.ui.sign

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

class PreviousBitmapDisposable(private val previous: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        if (previous != null && !previous.isRecycled) previous.recycle()
    }
}
