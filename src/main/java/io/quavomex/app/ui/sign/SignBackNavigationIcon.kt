/*
 * Draws a back-arrow button that pops the navigation back stack when tapped, leaving the caller on
 * the previous destination.
 */
package io.quavomex.app.ui.sign

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

private class SignBackNavigationIcon(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        // The icon has no content description, and the result of popBackStack is ignored.
        IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Rounded.ArrowBack, null) }
    }
}
