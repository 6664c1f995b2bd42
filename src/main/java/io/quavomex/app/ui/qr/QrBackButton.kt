/*
 * Provides the back arrow for the QR history header: a composable object that pops the navigation
 * back stack when tapped, and a function that builds and calls it.
 */
package io.quavomex.app.ui.qr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class QrBackButton(private val nav: NavController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { nav.popBackStack() }) {
            // A null content description gives the icon no spoken label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        }
    }
}

/** The history header's navigation slot: the back button. */
@Composable
internal fun qrHistoryNavigationIcon(nav: NavController) = QrBackButton(nav)()
