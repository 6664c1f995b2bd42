package io.quavomex.app.ui.kit

import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.util.PageAppearance

/** Loads the page's preview bitmap, reloading when its image, filter or rotation changes, and recycles it on disposal. */
@Composable
fun rememberPagePreview(page: PageEntity?, maxDimension: Int): Bitmap? {
    val context = LocalContext.current
    // Keyed only on image, filter, rotation and size, so other page edits reuse the bitmap.
    val image = remember(page?.imagePath, page?.filter, page?.rotation, maxDimension) {
        page?.let {
            try {
                PageAppearance.read(context, it, maxDimension)
            } catch (e: Exception) {
                null
            }
        }
    }
    // Recycles the old bitmap once a key change replaces it or composition ends; callers must not
    // draw it afterwards.
    DisposableEffect(image) { onDispose { image?.recycle() } }
    return image
}
