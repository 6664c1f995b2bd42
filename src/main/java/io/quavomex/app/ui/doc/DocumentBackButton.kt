/*
 * Draws a back-arrow icon button that pops the navigation back stack when tapped, using uiLabel
 * for its accessibility description.
 */
package io.quavomex.app.ui.doc

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.ui.settings.uiLabel

@Composable
internal fun DocumentBackButton(nav: NavController) {
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(
            painterResource(R.drawable.kit_arrow_left),
            contentDescription = uiLabel("Back"),
        )
    }
}
