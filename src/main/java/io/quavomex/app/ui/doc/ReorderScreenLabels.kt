package io.quavomex.app.ui.doc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.quavomex.app.ui.settings.uiLabel

/**
 * Holds the shared composable lambda instances used by the reorder screen.
 */
object ReorderScreenLabels {

  /**
   * Each value is built once when the object loads, so every caller shares one lambda instance.
   */
  internal val title: @Composable () -> Unit = { Text(uiLabel("Reorder pages")) }

  /**
   * This and the next two take a RowScope receiver, so they fit only slots expecting RowScope
   * content.
   */
  internal val cancel: @Composable RowScope.() -> Unit = { Text(uiLabel("Cancel")) }

  internal val moveUp: @Composable RowScope.() -> Unit = { Text("↑") }

  internal val moveDown: @Composable RowScope.() -> Unit = { Text("↓") }
}
