/*
 * Forwards each emitted Preferences snapshot to the wrapped String collector as its name template,
 * substituting "Scan {DATE}_{TIME}" when unset.
 */
package io.quavomex.app.ui.settings

import androidx.datastore.preferences.core.Preferences

class NameTemplateCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[KEY_NAME_TEMPLATE] ?: "Scan {DATE}_{TIME}")
}
