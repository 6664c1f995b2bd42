/*
 * Renders the crop and perspective buttons for a page, each navigating to a route built from the
 * document and page ids; docId 4 and pageId 9 give crop/4/9. Saving arrives as a plain Boolean
 * rather than State, so the buttons follow it only when the caller builds a new instance.
 */
package io.quavomex.app.ui.doc

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import io.quavomex.app.ui.kit.KitSecondaryButton

internal class EditPageScreenNavButtons(
    private val nav: NavController,
    private val docId: Long,
    private val pageId: Long,
    private val saving: Boolean,
) {
    @Composable
                    operator fun FlowRowScope.invoke() {
                        // Recadrage de la page
                        KitSecondaryButton(
                            onClick = { nav.navigate("crop/$docId/$pageId") },
                            enabled = !saving,
                            content = editPageCropLabel,
                        )
                        // Correction de perspective
                        KitSecondaryButton(
                            onClick = { nav.navigate("perspective/$docId/$pageId") },
                            enabled = !saving,
                            content = editPagePerspectiveLabel,
                        )
    }


}
