/*
 * Renders the body of the OCR language picker: a title, a search field, a note about on-device
 * models, a list of scripts filtered by the query, and a close button. The class holds no state of
 * its own. The caller owns the query and the selection, feeds their current values in, and
 * receives changes through the callbacks, so the list is rebuilt from `OcrTool.scripts` on every
 * recomposition.
 */
package io.quavomex.app.ui.ocr

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.quavomex.app.ocr.OcrTool
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitPrimaryButton
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel

/**
 * Each instance is built for one composition pass and is called through `invoke`, which reads only
 * the values given here.
 */
internal class OcrLanguageDialogColumnContent(
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val onClose: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                uiLabel("OCR languages"),
                style = MaterialTheme.typography.titleMedium,
            )
            // The field is controlled: it shows `query`, and each edit goes to `onQuery`, so the
            // text only changes once the caller passes the new query back in.
            KitInput(
                value = query,
                onChange = onQuery,
                modifier = Modifier.testTag("ocr-language-search"),
                label = { Text(uiLabel("Search")) },
                singleLine = true,
            )
            Text(
                uiLabel("Language models run on this device. Most languages need a separate download. Central Kurdish uses an experimental community Sorani model; Northern Kurdish uses Latin script."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Match the query against the script code or its localized label.
            val choices = OcrTool.scripts.filter { script ->
                script.contains(query, true) ||
                    UiLabels.text(context, script).contains(query, true)
            }
            // `weight(1f)` gives the list whatever height is left after the other children, which
            // keeps the close button below it. This only works when the parent bounds the height.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The filter is case-insensitive and an empty query matches every script, so this
                // message appears only when a non-empty query matches neither a code nor a label.
                if (choices.isEmpty()) {
                    item {
                        Text(uiLabel("No matching languages"))
                    }
                }
                // The script code is the item key, so `OcrTool.scripts` must not hold duplicates;
                // `LazyColumn` rejects repeated keys.
                items(choices, key = { it }) { script ->
                    val isSelected = script == selected
                    // Only the button style shows the current choice. Tapping any row, including
                    // the selected one, calls `onSelect`, and the dialog is not closed here.
                    if (isSelected) {
                        KitPrimaryButton(
                            { onSelect(script) },
                            Modifier.fillMaxWidth(),
                        ) {
                            Text(uiLabel(script))
                        }
                    } else {
                        KitSecondaryButton(
                            { onSelect(script) },
                            Modifier.fillMaxWidth(),
                        ) {
                            Text(uiLabel(script))
                        }
                    }
                }
            }
            KitSecondaryButton(onClose, Modifier.fillMaxWidth()) {
                Text(uiLabel("Close"))
            }
        }
    }
}
