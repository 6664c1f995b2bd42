/*
 * Renders the in-app camera screen: without camera permission a prompt that can launch the
 * permission request, otherwise a live preview with a page-outline overlay above capture controls
 * whose height is capped. Each analysis frame is sampled into a coarse luminance grid and passed
 * to edge detection. The resulting quad is rotated upright, smoothed by the tracker, and posted to
 * main-thread state that the Canvas overlay maps onto the preview with center-crop geometry. When
 * the camera provider future completes, a CameraScreenBindTask runs on the main executor;
 * bindCamera takes the same inputs and fills the provider, camera or error state. Capture and Done
 * go to take and finish, all sharing the MutableState fields, with disposed guarding work that
 * arrives after teardown.
 */
package io.quavomex.app.ui.doc

import android.Manifest
import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.util.Size
import android.view.MotionEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.google.common.util.concurrent.ListenableFuture
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitEmptyState
import io.quavomex.app.ui.settings.KEY_BATCH_LIMIT
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.CaptureStability
import io.quavomex.app.util.EdgeDetect
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope

/** Camera screen body: a permission prompt, or the live preview with its page
 *  outline overlay above the capture controls. */
internal class CameraScreenContent(
    private val showBatch: MutableState<Boolean>,
    private val stability: CaptureStability,
    private val pageCount: MutableState<Int>,
    private val prefs: State<Preferences>,
    private val context: Context,
    private val capture: ImageCapture,
    private val scope: CoroutineScope,
    private val mode: String,
    private val nav: NavController,
    private val documentId: MutableState<Long?>,
    private val repo: LibraryRepo,
    private val latestPage: MutableState<Long?>,
    private val appendId: Long?,
    private val permission: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val analysis: ImageAnalysis,
    private val analysisExecutor: ExecutorService,
    private val tracker: EdgeDetect.Tracker,
    private val mainHandler: Handler,
    private val owner: LifecycleOwner,
    private val green: Color,
    private val pending: Color,
    private val disposed: MutableState<Boolean>,
    private val awaitingNewDocument: MutableState<Boolean>,
    private val liveQuad: MutableState<List<PointF>?>,
    private val edgeSteady: MutableState<Boolean>,
    private val analysisSize: MutableState<Size?>,
    private val provider: MutableState<ProcessCameraProvider?>,
    private val camera: MutableState<Camera?>,
    private val error: MutableState<String?>,
    private val sensorAvailable: MutableState<Boolean>,
    private val stable: MutableState<Boolean>,
    private val autoCapture: MutableState<Boolean>,
    private val torch: MutableState<Boolean>,
    private val flash: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val nextCapture: MutableState<Long>,
) {

    // Declared on BoxWithConstraintsScope so maxHeight is readable; for example 800dp gives 384dp,
    // which is capped to 320dp, while 500dp gives 240dp. Reads of the MutableState fields below
    // make this recompose when any of them changes.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Controls take at most 48% of the available height, capped at 320dp.
        val controlsMaxHeight = (maxHeight * 0.48f).coerceAtMost(320.dp)

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Nothing here sets permission.value; the preview branch appears only after it turns
            // true.
            if (!permission.value) {
                // Scrolls so the prompt stays reachable on screens too short for it.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    KitEmptyState(
                        uiLabel("Allow camera access"),
                        uiLabel("Camera access is needed for in-app capture."),
                        R.drawable.kit_camera, uiLabel("Allow camera"), { launcher.launch(Manifest.permission.CAMERA) },
                    )
                }
            } else {
                // weight(1f) gives the preview all height the controls leave, and the controls are
                // bounded by heightIn below.
                Box(Modifier.fillMaxWidth().weight(1f).testTag("camera-preview"), contentAlignment = Alignment.TopStart) {
                    // The preview is a plain element of the column (weight 1), so the
                    // outline mapping below works within its own box.
                    AndroidView(factory = { ctx ->
                        val previewView = PreviewView(ctx).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
                        analysis.setAnalyzer(analysisExecutor) { proxy ->
                            try {
                                // Luminance = the Y plane, read as a downsampled grid
                                // of roughly 192 samples per axis.
                                val plane = proxy.planes[0]
                                // The buffer is read by absolute index, so its position is never
                                // moved.
                                val buf = plane.buffer
                                val rowStride = plane.rowStride
                                val pixStride = plane.pixelStride
                                // Example: a 1280x720 frame gives stepX 6 and stepY 3, so the grid
                                // is 213x240 samples.
                                val target = 192
                                // maxOf(1, ...) keeps the step at least 1 for frames under 192
                                // pixels on an axis; a step of 0 would make the grid division
                                // below fail.
                                val stepX = maxOf(1, proxy.width / target)
                                val stepY = maxOf(1, proxy.height / target)
                                // Integer division drops the leftover columns and rows, so each
                                // sampled x*stepX and y*stepY stays inside the frame.
                                val gw = proxy.width / stepX
                                val gh = proxy.height / stepY
                                val lum = IntArray(gw * gh)
                                var o = 0
                                for (y in 0 until gh) {
                                    // rowStride, not width, is used because rows in the plane can
                                    // be padded past the visible width.
                                    val rowOff = y * stepY * rowStride
                                    var x = 0
                                    while (x < gw) {
                                        // The byte is signed in Kotlin; masking with 0xFF gives
                                        // the unsigned 0..255 luminance.
                                        lum[o++] = buf.get(rowOff + x * stepX * pixStride).toInt() and 0xFF
                                        x++
                                    }
                                }
                                val rot = proxy.imageInfo.rotationDegrees
                                // detected may be null; that null still flows on to the tracker
                                // and to the main-thread post.
                                val detected = usableQuad(EdgeDetect.detectLuminance(lum, gw, gh))
                                // Mapper space is always the upright grid: analysis
                                // pixels rotated by the imageInfo degrees.
                                val upright = detected?.let { rotateQuad(it, rot) }
                                // accept is called every frame, with or without a quad, and
                                // reports steadiness; last is read right after as the smoothed
                                // outline to draw.
                                val steadyNow = tracker.accept(upright)
                                val smoothed = tracker.last
                                // For 90 or 270 degrees the upright grid swaps axes, so a 1280x720
                                // frame becomes 720x1280 for the overlay mapping.
                                val uprightW = if (rot == 90 || rot == 270) proxy.height else proxy.width
                                val uprightH = if (rot == 90 || rot == 270) proxy.width else proxy.height
                                // State is written on the main thread, not the analysis executor,
                                // and all three values change in one runnable so the Canvas never
                                // mixes a quad with a stale size.
                                mainHandler.post {
                                    // Frames still in flight after teardown are dropped here
                                    // instead of writing state.
                                    if (disposed.value) return@post
                                    // No page in view: the previous page has left the
                                    // frame, so stop waiting for a new document.
                                    if (upright == null) awaitingNewDocument.value = false
                                    // The smoothed tracker quad is shown, not the raw detection of
                                    // this frame, so it can be non-null even when upright is null.
                                    liveQuad.value = smoothed
                                    edgeSteady.value = steadyNow
                                    analysisSize.value = Size(uprightW, uprightH)
                                }
                            } catch (e: Exception) { if (e is CancellationException) throw e /* analysis is best-effort */ } finally { proxy.close() }
                        }
                        val providerFuture = ProcessCameraProvider.getInstance(ctx)
                        providerFuture.addListener(
                            CameraScreenBindTask(providerFuture, owner, capture, analysis, context, provider, camera, previewView, disposed, error),
                            ContextCompat.getMainExecutor(ctx),
                        )
                        previewView.setOnTouchListener { _, event ->
                            if (event.action == MotionEvent.ACTION_UP) camera.value?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(previewView.meteringPointFactory.createPoint(event.x, event.y)).build())
                            // Returning true for every event keeps the view receiving the gesture,
                            // so the ACTION_UP that triggers focus arrives.
                            true
                        }
                        previewView
                    }, modifier = Modifier.fillMaxSize())
                    // Live page outline, mapped with center-crop geometry: uniform
                    // scale to cover the box, the surplus split evenly on both sides.
                    Canvas(Modifier.fillMaxSize()) {
                        // Nothing is drawn until both the quad and the analysis size have been
                        // posted at least once.
                        val quad = liveQuad.value ?: return@Canvas
                        val an = analysisSize.value ?: return@Canvas
                        // Guards against a malformed quad and against dividing by a zero size.
                        if (quad.size != 4 || an.width <= 0 || an.height <= 0) return@Canvas
                        // The larger ratio covers the box. Example: a 1080x1600 box with a
                        // 720x1280 analysis size gives scale max(1.5, 1.25) = 1.5.
                        val scale = maxOf(size.width / an.width, size.height / an.height)
                        // Continuing: dispW 1080 and dispH 1920, so offX is 0 and offY is -160,
                        // the 320 surplus split above and below.
                        val dispW = an.width * scale
                        val dispH = an.height * scale
                        val offX = (size.width - dispW) / 2f
                        val offY = (size.height - dispH) / 2f
                        // Quad points are treated as fractions of the upright size; a point (0.5,
                        // 0.5) maps to (540, 800) in that example.
                        val mapped = quad.map { Offset(offX + it.x * dispW, offY + it.y * dispH) }
                        // Green once the tracker reports the outline steady; an
                        // unsteady outline is still drawn, in the pending color.
                        val color = if (edgeSteady.value) green else pending
                        // Stroke width is converted from dp per draw, so it follows the display
                        // density.
                        val w = 3.dp.toPx()
                        // (i + 1) % 4 joins the last corner back to the first, closing the
                        // outline.
                        for (i in 0 until 4) {
                            drawLine(color, mapped[i], mapped[(i + 1) % 4], strokeWidth = w)
                        }
                        // A small marker at each corner.
                        for (p in mapped) {
                            // Corner markers use the same steady or pending color as the edges.
                            drawCircle(color, radius = 6.dp.toPx(), center = p)
                        }
                    }
                }
                // Capture controls below the preview, capped in height.
                CameraCaptureControls(
                    status = if (sensorAvailable.value && stable.value) "Steady. Tap preview to focus." else "Hold steady. Tap preview to focus.",
                    error = error.value,
                    limitMessage = if (!CaptureSession.canCapture(pageCount.value, prefs.value.get(KEY_BATCH_LIMIT))) uiFormat("Session limit reached (%1\$d pages). Tap Done to open the document.", CaptureSession.limit(prefs.value.get(KEY_BATCH_LIMIT))) else null,
                    batch = showBatch.value,
                    auto = autoCapture.value,
                    torch = torch.value,
                    flash = flash.value,
                    pageCount = pageCount.value,
                    busy = busy.value,
                    cameraReady = camera.value != null,
                    flashAvailable = camera.value?.cameraInfo?.hasFlashUnit() == true,
                    canCapture = CaptureSession.canCapture(pageCount.value, prefs.value.get(KEY_BATCH_LIMIT)),
                    onBatch = { showBatch.value = !showBatch.value },
                    onAuto = { autoCapture.value = !autoCapture.value; stability.reset() },
                    onFlash = {
                        flash.value = when (flash.value) {
                            // Each tap cycles OFF to AUTO to ON and back to OFF; any value outside
                            // the cycle resets to OFF. Only the state changes here.
                            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                            else -> ImageCapture.FLASH_MODE_OFF
                        }
                    },
                    onTorch = { torch.value = !torch.value; camera.value?.cameraControl?.enableTorch(torch.value) },
                    onCapture = { take(context, capture, busy, camera, disposed, pageCount, prefs, autoCapture, error, sensorAvailable, stable, showBatch, flash, scope, mode, nav, repo, stability, documentId, latestPage, awaitingNewDocument, nextCapture, appendId) },
                    onDone = { autoCapture.value = false; finish(appendId, nav, documentId, latestPage, prefs, showBatch) },
                    modifier = Modifier.heightIn(max = controlsMaxHeight),
                )
            }
        }
    }
}

/** Binds preview, capture and analysis to the back camera once the provider is ready. */
internal fun bindCamera(
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    owner: LifecycleOwner,
    capture: ImageCapture,
    analysis: ImageAnalysis,
    context: Context,
    provider: MutableState<ProcessCameraProvider?>,
    camera: MutableState<Camera?>,
    previewView: PreviewView,
    disposed: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A bind arriving after teardown is skipped, so no use cases are attached to a screen that is
    // gone.
    if (disposed.value) return
    try {
        // get() blocks until the future completes, and a failed future surfaces as an exception
        // caught below. The provider is stored before binding, so it stays recorded even if
        // binding then fails.
        val cameraProvider = providerFuture.get(); provider.value = cameraProvider
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // Any earlier use cases on this provider are released first, so the preview, capture and
        // analysis bound below replace them.
        cameraProvider.unbindAll()
        // A non-null camera enables the capture controls (cameraReady, flashAvailable) and
        // tap-to-focus; on failure it keeps its previous value and error is set instead.
        camera.value = cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, analysis)
    } catch (e: Exception) { if (e is CancellationException) throw e /* camera unavailable: message below */; error.value = UiLabels.format(context, "Camera unavailable: %1\$s", UiLabels.failure(context, e)) }
}
