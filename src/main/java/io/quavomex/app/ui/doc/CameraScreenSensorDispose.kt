/*
 * Unregisters the screen's sensor listener when the Compose effect is disposed, detaching it from
 * every sensor it was registered for.
 */
package io.quavomex.app.ui.doc

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class CameraScreenSensorDispose(
    private val manager: SensorManager,
    private val listener: CameraScreenSensorListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
    }
}
