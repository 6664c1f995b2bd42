/*
 * Shows two buttons for one saved signature PNG: one decodes the file into the shared selected
 * bitmap and switches to placement, the other deletes the file and rescans the directory. The
 * selected bitmap, placement flag and saved list are caller-owned state shared with the rest of
 * the sign screen.
 */
package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.util.ImageDecode
import java.io.File

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SignScreenSavedItem(
  context: Context,
  file: File,
  signatureDir: File,
  selected: MutableState<Bitmap?>,
  placement: MutableState<Boolean>,
  saved: MutableState<List<File>>,
) {
  KitSecondaryButton(
    onClick = {
      useSaved(context, file, selected, placement)
    },
  ) {
    SignScreenUseSavedLabel(file, saved)
  }
  // After deleting, lists the directory again for .png files; a failed listing leaves the saved
  // list empty.
  KitSecondaryButton(
    onClick = {
      file.delete()
      saved.value = signatureDir.listFiles()?.filter { it.extension == "png" }
        ?: emptyList<File>()
    },
  ) {
    Text("Delete")
  }
}

private fun useSaved(
  context: Context,
  file: File,
  selected: MutableState<Bitmap?>,
  placement: MutableState<Boolean>,
) {
  selected.value = ImageDecode.preview(context, file.path, 1600)
  // Only switch to placement when the saved image could be decoded.
  placement.value = selected.value != null
}
