/*
 * Renders rotate-left and rotate-right buttons that step the shared rotation by 90 degrees and
 * keep it within 0 to 359.
 */
package io.quavomex.app.ui.doc

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.kit.KitSecondaryButton

private class EditPageScreenRotateButtons(
    private val rotation: MutableState<Int>,
    private val saving: MutableState<Boolean>,
) {
    @Composable
                    operator fun FlowRowScope.invoke() {
                        // Adding 270 rather than subtracting 90 keeps the value non-negative: 0
                        // becomes 270, not -90.
                        KitSecondaryButton(onClick = { rotation.value = (rotation.value + 270) % 360 }, enabled = !saving.value, content = editPageRotateLeftLabel)
                        KitSecondaryButton(onClick = { rotation.value = (rotation.value + 90) % 360 }, enabled = !saving.value, content = editPageRotateRightLabel)
    }


}
