package io.quavomex.app.ui.library

import androidx.datastore.preferences.core.Preferences
import io.quavomex.app.ui.settings.KEY_START_CAMERA

/**
 * Forwards each preferences snapshot as the start-camera setting; a missing key becomes "no".
 */
internal class StartCameraCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_START_CAMERA] ?: "no")
    }
}
