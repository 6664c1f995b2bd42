/*
 * Labels a saved-signature button with the file's one-based position in the saved list.
 */
package io.quavomex.app.ui.sign

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.settings.uiFormat
import java.io.File

@Composable
internal fun RowScope.SignScreenUseSavedLabel(
  file: File,
  saved: MutableState<List<File>>,
) {
  // A file absent from the list gets indexOf -1, so the label shows 0.
  Text(uiFormat("Use saved %1\$d", saved.value.indexOf(file) + 1))
}
