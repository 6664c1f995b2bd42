package io.quavomex.app.ui.kit

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The kit's slider over [valueRange]. */
@Composable
fun KitSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    modifier: Modifier = Modifier,
) = Slider(value = value, onValueChange = onValueChange, modifier = modifier, valueRange = valueRange)
