package io.quavomex.app.ui.kit

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

/** A confirmation dialog: [confirm] and [dismiss] hold the buttons, [text] the body. */
@Composable
fun KitDialog(
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = confirm,
    dismissButton = dismiss,
    title = title,
    text = text,
)
