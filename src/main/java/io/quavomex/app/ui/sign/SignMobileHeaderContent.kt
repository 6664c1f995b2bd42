/*
 * Builds the mobile header's main action as one button that works in two steps. While placement is
 * false, a press renders the current drawing or typed text into a signature bitmap and switches
 * placement on. Once placement is on, a press hands all the shared sign-screen state to
 * signScreenApplyToPage to apply the signature to a page. The button is disabled while saving or
 * cropping, and its label comes from SignApplyLabel using the same flags.
 */
package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavController
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import kotlinx.coroutines.CoroutineScope

private class SignMobileHeaderContent(
    private val pages: State<List<PageEntity>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val repo: LibraryRepo,
    private val nav: NavController,
    private val placement: MutableState<Boolean>,
    private val targetPage: MutableState<Int>,
    private val saving: MutableState<Boolean>,
    private val posX: MutableState<Float>,
    private val posY: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val selected: MutableState<Bitmap?>,
    private val boxSize: MutableState<IntSize>,
    private val mode: MutableState<String>,
    private val strokes: MutableState<List<Path>>,
    private val typed: MutableState<String>,
    private val error: MutableState<String?>,
    private val cropping: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // All shared states are passed through, so the apply step sees the same position, scale
        // and selection the user is editing.
        val applyToPage = {
            signScreenApplyToPage(
                context = context,
                scope = scope,
                pages = pages,
                targetPage = targetPage,
                saving = saving,
                posX = posX,
                posY = posY,
                scale = scale,
                selected = selected,
                boxSize = boxSize,
                mode = mode,
                strokes = strokes,
                typed = typed,
                error = error,
                nav = nav,
                repo = repo,
            )
        }
        val applyToCurrentPreview = {
            try {
                // If rendering throws, neither selected nor placement changes, so the button stays
                // in its first step.
                selected.value = renderSignature(selected.value, boxSize.value, mode.value, strokes.value, typed.value)
                placement.value = true
            } catch (e: Exception) {
                // The exception is turned into a message in error and is not rethrown.
                error.value = UiLabels.failure(context, e)
            }
            Unit
        }
        // Both branches yield Unit, so the click handler has the () -> Unit shape the button
        // expects.
        val onClick = {
            if (placement.value) {
                applyToPage()
                Unit
            } else {
                applyToCurrentPreview()
            }
        }
        KitSecondaryButton(onClick = onClick, enabled = !saving.value && !cropping.value) {
            with(SignApplyLabel(saving, placement)) { invoke() }
        }
    }
}
