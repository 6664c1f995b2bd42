/*
 * Packs everything bindCamera needs into a Runnable, so the binding can be handed to code that
 * schedules tasks instead of being called directly.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Holds the provider future, lifecycle owner, both use cases, preview view and shared Compose
 * states, and passes them on unchanged and in the same order.
 */
class CameraScreenBindTask(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val owner: LifecycleOwner,
    private val imageCapture: ImageCapture,
    private val imageAnalysis: ImageAnalysis,
    private val context: Context,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val camera: MutableState<Camera?>,
    private val previewView: PreviewView,
    private val disposed: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Runnable {
    /**
     * Adds no logic of its own, so any check of disposed or update of error happens inside
     * bindCamera.
     */
    override fun run() {
        bindCamera(
            future,
            owner,
            imageCapture,
            imageAnalysis,
            context,
            provider,
            camera,
            previewView,
            disposed,
            error,
        )
    }
}
