/*
 * Marks one scan as awaiting deletion by writing it into the given Compose state, replacing any
 * scan already pending.
 */
package io.quavomex.app.ui.qr

import androidx.compose.runtime.MutableState

import io.quavomex.app.data.db.QrEntity

internal class SetPendingDeleteAction(val scan: QrEntity, val pendingDelete: MutableState<QrEntity?>) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = scan
    }
}
