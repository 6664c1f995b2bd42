/*
 * Tears down camera analysis when its Compose effect leaves. The disposed flag is raised first,
 * then any stored provider unbinds all use cases, and finally the analysis executor is shut down.
 */
package io.quavomex.app.ui.doc

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

class CameraScreenAnalysisDispose(
    private val analysisExecutor: ExecutorService,
    private val disposed: MutableState<Boolean>,
    private val providerState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        setCameraDisposed(disposed, true)
        // While the provider state is still null, unbinding is skipped, but the executor is still
        // shut down.
        getCameraProvider(providerState)?.unbindAll()
        analysisExecutor.shutdown()
    }
}

private fun setCameraDisposed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getCameraProvider(state: MutableState<ProcessCameraProvider?>): ProcessCameraProvider? = state.value
