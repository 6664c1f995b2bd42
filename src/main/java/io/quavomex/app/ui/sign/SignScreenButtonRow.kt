package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SignScreenButtonRow(
  scope: CoroutineScope,
  signatureDir: File,
  context: Context,
  saving: MutableState<Boolean>,
  cropLeft: MutableState<Float>,
  cropTop: MutableState<Float>,
  cropRight: MutableState<Float>,
  cropBottom: MutableState<Float>,
  cropping: MutableState<Boolean>,
  placement: MutableState<Boolean>,
  selected: MutableState<Bitmap?>,
  saved: MutableState<List<File>>,
  error: MutableState<String?>,
) {
  // Every button in this row is disabled while a save is in progress.
  KitSecondaryButton(
    onClick = {
      // Reset the crop frame to the whole image and enter crop mode.
      cropLeft.value = 0f
      cropTop.value = 0f
      cropRight.value = 1f
      cropBottom.value = 1f
      cropping.value = true
    },
    enabled = !saving.value,
  ) {
    Text("Crop")
  }
  KitSecondaryButton(
    onClick = {
      placement.value = false
      selected.value = null
    },
    enabled = !saving.value,
  ) {
    Text("Cancel")
  }
  KitSecondaryButton(
    onClick = {
      saveSignature(scope, selected, signatureDir, context, saving, saved, error)
    },
    enabled = !saving.value,
  ) {
    Text("Save for reuse")
  }
}

private fun saveSignature(
  scope: CoroutineScope,
  selected: MutableState<Bitmap?>,
  signatureDir: File,
  context: Context,
  saving: MutableState<Boolean>,
  saved: MutableState<List<File>>,
  error: MutableState<String?>,
) {
  // Callers must only invoke this while a bitmap is selected; a null selection throws here.
  val original = selected.value!!
  // Work on a private copy; it is recycled once the save has finished.
  val copy = original.copy(Bitmap.Config.ARGB_8888, false)
  // Disables the row until the save has finished, so repeated taps write no duplicate files.
  saving.value = true
  scope.launch {
    try {
      withContext(Dispatchers.IO) {
        // Written under a pending name and published only once the PNG is complete.
        saveSignature(copy, signatureDir)
      }
      // The directory is re-read after writing, so the list matches disk; an unreadable directory
      // (null listing) gives an empty list.
      saved.value = signatureDir.listFiles()?.filter { it.extension == "png" }
        ?: emptyList<File>()
      // Success is also reported through the error message state.
      error.value = "Signature saved for reuse."
    }
    catch (e: Exception) {
      // Cancellation is rethrown so it ends the coroutine instead of showing as a failure.
      if (e is CancellationException) {
        throw e
      }
      error.value = UiLabels.failure(context, e)
    }
    finally {
      // Runs on success, failure and cancellation alike.
      copy.recycle()
      saving.value = false
    }
  }
}
