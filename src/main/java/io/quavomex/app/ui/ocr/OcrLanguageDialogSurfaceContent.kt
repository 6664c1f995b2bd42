/*
 * Wraps the language picker column in a rounded surface sized to the screen. `configuration` is
 * used only to cap the height. The other values are handed unchanged to
 * `OcrLanguageDialogColumnContent`, whose weighted list depends on the bounded height set here.
 */
package io.quavomex.app.ui.ocr

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OcrLanguageDialogSurfaceContent(
    private val configuration: Configuration,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val onClose: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // Padding comes first, so the margin lies outside the surface, and the width is capped at
        // 440dp. The height cap is the screen height minus 48dp, with a floor of 220dp: 800 gives
        // 752dp, while 240 gives 192, which is raised to 220. Within that cap the surface fills
        // 94% of the available height.
        Surface(
            modifier = Modifier.padding(16.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(220).dp)
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The column is built and invoked inside the surface's content lambda, so it draws on
            // this surface's background.
            OcrLanguageDialogColumnContent(
                query = query,
                onQuery = onQuery,
                selected = selected,
                onSelect = onSelect,
                onClose = onClose,
                context = context,
            ).invoke()
        }
    }
}
