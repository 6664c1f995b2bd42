package io.quavomex.app.ui.ocr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import io.quavomex.app.ui.settings.UiLabels

@Composable
internal fun OcrNavigationIcon(nav: NavController) {
    // The method reference drops popBackStack's Boolean result.
    IconButton(onClick = nav::popBackStack) {
        // The localized label is the icon's content description for screen readers.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            UiLabels.text(LocalContext.current, "Back"),
        )
    }
}
