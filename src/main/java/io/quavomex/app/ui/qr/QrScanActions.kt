/*
 * Lays out one scan's buttons in a flow row: Copy always appears, and Open appears only for http
 * or https values. Each click handler is an action object held by remember and keyed on its
 * inputs. The same object is reused across recompositions until the context, navigation controller
 * or scan changes.
 */
package io.quavomex.app.ui.qr

import android.content.Context

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels

internal class QrScanActions(val context: Context, val scan: QrEntity, val nav: NavController) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        KitSecondaryButton(
            onClick = remember(context, scan) { CopyScanValueAction(context, scan) },
        ) {
            Text(UiLabels.text(context, "Copy"))
        }
        // Only web links get an extra button that opens the result screen
        if (scan.value.startsWith("http://") || scan.value.startsWith("https://")) {
            KitSecondaryButton(
                onClick = remember(nav, scan) { OpenScanResultLinkAction(nav, scan) },
            ) {
                Text(UiLabels.text(context, "Open"))
            }
        }
    }
}
