/*
 * Builds the same "qrresult/" plus id route as OpenScanResultAction; QrScanActions uses it for
 * web-link scans.
 */
package io.quavomex.app.ui.qr

import androidx.navigation.NavController

import io.quavomex.app.data.db.QrEntity

internal class OpenScanResultLinkAction(val nav: NavController, val scan: QrEntity) : () -> Unit {
    override fun invoke() {
        nav.navigate("qrresult/${scan.id}")
    }
}
