package io.quavomex.app.ui.doc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the shared, untracked composable lambda instances used by the reorder screen.
 */
object `ComposableSingletons$ReorderScreenKt` {

  /**
   * Each value is built once when the object loads, so every caller shares one lambda instance;
   * the first argument is its fixed key and false leaves it untracked.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      1408765885,
      false,
      `ComposableSingletons$ReorderScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

  /**
   * This and the next two take a RowScope receiver, so they fit only slots expecting RowScope
   * content.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      1742448127,
      false,
      `ComposableSingletons$ReorderScreenKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      1494339182,
      false,
      `ComposableSingletons$ReorderScreenKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      -109580955,
      false,
      `ComposableSingletons$ReorderScreenKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
}
