/*
 * Navigates to the result screen for one scan by putting its id into the "qrresult/" route.
 */
package io.quavomex.app.ui.qr

import androidx.navigation.NavController

import io.quavomex.app.data.db.QrEntity

internal class OpenScanResultAction(val nav: NavController, val scan: QrEntity) : () -> Unit {
    override fun invoke() {
        nav.navigate("qrresult/${scan.id}")
    }
}
