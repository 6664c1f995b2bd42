/*
 * Forwards the start-camera setting from each emitted preferences snapshot to a wrapped string
 * collector.
 */
package io.quavomex.app.ui.library

import androidx.datastore.preferences.core.Preferences
import io.quavomex.app.ui.settings.KEY_START_CAMERA
import kotlinx.coroutines.flow.FlowCollector

internal class StartCameraCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key forwards "no" instead of null.
        collector.emit(value[KEY_START_CAMERA] ?: "no")
    }
}
