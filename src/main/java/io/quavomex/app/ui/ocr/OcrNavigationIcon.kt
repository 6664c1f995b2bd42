/*
 * Shows a back arrow that flips in right-to-left layouts and calls onBack when tapped. Its
 * accessibility label is the text UiLabels returns for "Back".
 */
package io.quavomex.app.ui.ocr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import io.quavomex.app.ui.settings.UiLabels

@Composable
internal fun OcrNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            UiLabels.text(LocalContext.current, "Back"),
        )
    }
}
