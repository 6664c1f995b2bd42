package io.quavomex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource

import io.quavomex.app.R

@Composable
fun uiLabel(value: String): String = UiLabels.text(LocalContext.current, value)

@Composable
fun uiFormat(pattern: String, vararg args: Any?): String = UiLabels.format(LocalContext.current, pattern, *args)

/**
 * The count is passed twice: once to choose the plural form, once as the format argument.
 */
@Composable
fun uiPageCount(count: Int): String =
    pluralStringResource(R.plurals.page_count, count, count)
