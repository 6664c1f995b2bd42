/*
 * Maps each Preferences snapshot to its stored quality string for the wrapped collector, falling
 * back to "High" when absent.
 */
package io.quavomex.app.ui.settings

import androidx.datastore.preferences.core.Preferences

class QualityCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[KEY_QUALITY] ?: "High")
}
