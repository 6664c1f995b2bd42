/*
 * Recycles an optional thumbnail bitmap through a Compose dispose result, doing nothing when it is
 * null.
 */
package io.quavomex.app.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class BitmapDisposable(private val image: Bitmap?) : DisposableEffectResult {
    override fun dispose() { image?.recycle() }
}

internal fun releaseThumbnail(thumbnail: Bitmap?) = BitmapDisposable(thumbnail).dispose()
