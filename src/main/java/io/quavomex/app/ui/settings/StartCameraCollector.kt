/*
 * Passes each Preferences snapshot's start-camera value on to the wrapped String collector,
 * emitting "no" when that key is missing.
 */
package io.quavomex.app.ui.settings

import androidx.datastore.preferences.core.Preferences

class StartCameraCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[KEY_START_CAMERA] ?: "no")
}
