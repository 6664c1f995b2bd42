/*
 * Shows a page preview with four draggable corner handles and writes a perspective-cropped
 * full-quality image back to the page when applied. The corners start from a stored suggestion or
 * the full-frame square (0,0)-(1,1), and automatic edge detection may replace that square once.
 * The corners state is shared by the detection effect, the canvas, the reset button and the apply
 * button. The detected flag marks corners set by detection, a drag or a reset, so detection never
 * overwrites them. Apply reads, crops and saves on IO, recycles the bitmaps, then navigates back,
 * and busy blocks back, editing and repeat applies meanwhile.
 */
package io.quavomex.app.ui.doc

import android.graphics.PointF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.PageBitmapSaver
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.rememberPagePreview
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.EdgeDetect
import io.quavomex.app.util.EdgeSuggestions
import io.quavomex.app.util.PageAppearance
import io.quavomex.app.util.PerspectiveCrop
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Edge detection proposes corners; user adjusts with four handles and applies a perspective crop. */
@Composable
fun CropScreen(
  nav: NavController,
  docId: Long,
  pageId: Long,
  perspective: Boolean = false,
) {
  val ctx = LocalContext.current
  val repo = remember { LibraryRepo(nav.context) }
  val pages by repo.pages(docId).collectAsState(emptyList())
  val page = pages.find { it.id == pageId }
  val scope = rememberCoroutineScope()
  val default = listOf(PointF(0f, 0f), PointF(1f, 0f), PointF(1f, 1f), PointF(0f, 1f))
  // A stored suggestion for this page is used only if it forms a valid quadrilateral; otherwise
  // the full-frame default is used.
  var corners by remember { mutableStateOf(EdgeSuggestions.take(pageId)?.takeIf { PerspectiveCrop.valid(it) } ?: default) }
  var detected by remember { mutableStateOf(false) }
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  val source = rememberPagePreview(page, 1600)
  // Detect once when the preview is known; never override a user drag.
  LaunchedEffect(source) {
    val bmp = source ?: return@LaunchedEffect
    // PointF compares by value, so any corners other than the default mean a suggestion or a user
    // drag is already in place and detection is skipped.
    if (detected || corners != default) return@LaunchedEffect
    // Detection runs off the main thread, so this snapshot lets the check below notice a drag made
    // while it ran.
    val beforeDetection = corners
    val candidate = withContext(Dispatchers.Default) {
      try {
        // Only accept a valid quadrilateral covering a plausible share of the image.
        EdgeDetect.detect(bmp)?.takeIf { PerspectiveCrop.valid(it) && EdgeDetect.area(it) in 0.15f..0.98f }
      } catch (e: Exception) {
        // Cancellation is rethrown so leaving the screen stops the effect; any other detection
        // failure just keeps the default corners.
        if (e is CancellationException) throw e
        null
      }
    }
    // The result is applied only if the corners are unchanged since the snapshot and no drag set
    // detected in the meantime.
    if (candidate != null && corners == beforeDetection && !detected) {
      corners = candidate
      detected = true
    }
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.surface)
      .statusBarsPadding()
      .navigationBarsPadding(),
  ) {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Back is ignored while a save runs, so the screen is not left with the save half done.
      TextButton({ if (!busy) nav.popBackStack() }) { Text(stringResource(R.string.ui_41fb83bb3b)) }
      Text(if (perspective) uiLabel("Perspective crop") else stringResource(R.string.ui_81e83abab2), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Column(
      Modifier.weight(1f).fillMaxWidth().padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(uiLabel("Drag the four corner handles to the document edges. Applying replaces the image and clears recognized text."))
      error?.let { Text(uiLabel(it), color = MaterialTheme.colorScheme.error) }
      if (source != null) {
        // Each drag also sets detected, so a detection that finishes late cannot replace the
        // user's corners.
        CornerCropCanvas(
          bitmap = source,
          corners = corners,
          enabled = !busy,
          onCornersChanged = {
            corners = it
            detected = true
          },
          modifier = Modifier.fillMaxWidth().weight(1f),
        )
      }
      // The apply button below is disabled by the same check, so crossed corners can only be fixed
      // by moving a handle or resetting.
      if (!PerspectiveCrop.valid(corners)) {
        Text(uiLabel("Corners must not cross. Move a handle back or reset."), color = MaterialTheme.colorScheme.error)
      }
      // Reset sets detected as well, so the restored default is treated as a user choice rather
      // than an invitation to detect again.
      KitSecondaryButton({ corners = default; detected = true }, enabled = !busy) { Text(if (perspective) uiLabel("Reset corners") else stringResource(R.string.ui_444ee19996)) }
    }
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
      KitButton(
        onClick = {
          val p = page ?: return@KitButton
          source ?: return@KitButton
          scope.launch {
            busy = true
            try {
              // The corners are copied into fresh points so the background work uses a fixed
              // snapshot.
              val pts = corners.map { android.graphics.PointF(it.x, it.y) }
              withContext(Dispatchers.IO) {
                // The crop uses the page image read at maximum quality, not the 1600-pixel preview
                // the handles were placed on.
                val original = PageAppearance.read(ctx, p, PdfTool.Quality.MAX.maxDim)
                try {
                  val cropped = PerspectiveCrop.crop(original, pts)
                  try {
                    // The image now holds the stored rotation and filter, so the page's are reset with its OCR text.
                    PageBitmapSaver(p, repo, cropped).save()
                  } finally {
                    // The crop may return the input bitmap itself, so it is recycled here only
                    // when distinct; the original is always recycled in the outer finally.
                    if (cropped !== original) cropped.recycle()
                  }
                } finally {
                  original.recycle()
                }
              }
              // Navigation happens back on the main dispatcher, only after the save has returned
              // without throwing.
              nav.popBackStack()
            } catch (e: Exception) {
              if (e is CancellationException) throw e
              // On failure the screen stays open and the message appears above the canvas.
              error = UiLabels.failure(ctx, e)
            } finally {
              // Cleared in finally so the controls unlock after success, failure or cancellation.
              busy = false
            }
          }
        },
        enabled = !busy && source != null && PerspectiveCrop.valid(corners),
      ) { Text(uiLabel(if (busy) "Saving..." else if (perspective) "Apply correction" else "Apply crop")) }
    }
  }
}
