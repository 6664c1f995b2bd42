/*
 * Unbinds all camera use cases from the captured provider when the effect is disposed, and does
 * nothing for a null provider.
 */
package io.quavomex.app.ui.doc

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

class CameraScreenProviderDispose(
    private val current: ProcessCameraProvider?,
) : DisposableEffectResult {
    override fun dispose() {
        current?.unbindAll()
    }
}
