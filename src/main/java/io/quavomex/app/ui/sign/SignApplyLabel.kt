/*
 * Renders the text for the sign screen's apply button from two shared flags, routed through
 * uiLabel.
 */
package io.quavomex.app.ui.sign

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.settings.uiLabel

internal class SignApplyLabel(
    private val saving: MutableState<Boolean>,
    private val placement: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            uiLabel(
                when {
                    // The saving flag is checked first, so "Applying..." wins even while placement
                    // is also true.
                    saving.value -> "Applying..."
                    placement.value -> "Apply"
                    else -> "Place signature"
                }
            )
        )
    }
}
