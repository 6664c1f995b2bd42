/*
 * Handles drag gestures on the signature preview by turning each drag delta into a new signature
 * position. The position is computed by Signatures.dragPosition and written straight into the
 * shared posX and posY states, which the rest of the sign screen also reads.
 */
package io.quavomex.app.ui.sign

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.quavomex.app.util.Signatures

internal class SignDragHandler(
    private val preview: Bitmap?,
    private val saving: MutableState<Boolean>,
    private val selected: MutableState<Bitmap?>,
    private val posX: MutableState<Float>,
    private val posY: MutableState<Float>,
    private val scale: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            change.consume()
            // Moves are ignored while saving, when no signature is selected, or when there is no
            // preview bitmap.
            if (saving.value) return@detectDragGestures
            val signature = selected.value ?: return@detectDragGestures
            val base = preview ?: return@detectDragGestures
            // Moves the placed signature by the drag offset within the preview area.
            val position = Signatures.dragPosition(
                base.width,
                base.height,
                signature.width,
                signature.height,
                size.width.toFloat(),
                size.height.toFloat(),
                posX.value,
                posY.value,
                scale.value,
                drag.x,
                drag.y,
            )
            // Both coordinates are replaced together from one result, so x and y always come from
            // the same drag step.
            posX.value = position.x
            posY.value = position.y
        }
    }
}
