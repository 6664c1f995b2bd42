/*
 * Binds a full-width input to a shared text state. Each edit writes straight into noteText, and
 * the field redraws from that state, so the save and cancel buttons read the same text the user
 * sees.
 */
package io.quavomex.app.ui.pdfview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.quavomex.app.R
import io.quavomex.app.ui.kit.KitInput

@Composable
internal fun PdfNoteTextField(noteText: MutableState<String>) {
    KitInput(
        value = noteText.value,
        onChange = remember<(String) -> Unit> { { noteText.value = it } },
        label = { PdfNoteInputLabel() },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun PdfNoteInputLabel() = Text(stringResource(R.string.ui_2c220e1d23))
