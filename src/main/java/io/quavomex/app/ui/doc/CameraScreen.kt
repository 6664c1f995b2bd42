/*
 * Runs a document-scanning camera screen in Compose. CameraScreen holds the camera, sensor and
 * capture state, hands it to CameraScreenContent for layout, and starts a timed auto capture when
 * edges and the phone are steady. take fires a CameraX still capture into a cache file and passes
 * it to saveCapturedPage, while finish picks where navigation goes once the session ends.
 * CameraScreenSensorListener turns linear-acceleration events into the shared stable flag that
 * both auto capture and the anti-shake check read. rotateQuad maps normalized corners between
 * rotation steps, and CameraCaptureControls draws the bottom bar from values and callbacks the
 * caller supplies.
 */
package io.quavomex.app.ui.doc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.KEY_ANTI_SHAKE
import io.quavomex.app.ui.settings.KEY_BATCH_LIMIT
import io.quavomex.app.ui.settings.KEY_CROP_POLICY
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.CaptureStability
import io.quavomex.app.util.EdgeDetect
import io.quavomex.app.util.PerspectiveCrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.sqrt

/** Rotate normalized 0..1 corner points to match UI rotation steps. */
internal fun rotateQuad(quad: List<PointF>, degrees: Int): List<PointF> {
    // Normalizes any angle, negative or above 360, into 0..359, so -90 becomes 270 and 450 becomes
    // 90.
    val rotation = ((degrees % 360) + 360) % 360
    val rotated = quad.map { p ->
        when (rotation) {
            // A quarter turn maps (x, y) to (1 - y, x), so (0.2, 0.1) becomes (0.9, 0.2);
            // coordinates stay inside 0..1.
            90 -> PointF(1f - p.y, p.x)
            180 -> PointF(1f - p.x, 1f - p.y)
            270 -> PointF(p.y, 1f - p.x)
            else -> PointF(p.x, p.y)
        }
    }
    // Rotating moves each corner to a different screen position, so the list is also cycled to
    // keep its order: for 90 the shift is 3, and output index 0 takes rotated[3]; for 0 the shift
    // is 0 and the order is unchanged.
    val shift = (4 - rotation / 90) % 4
    // The quad must hold at least four points or the lookup throws; any points after the fourth
    // are dropped.
    return List(4) { index -> rotated[(index + shift) % 4] }
}

/** Document camera with live edge detection, auto capture and single/batch modes. */
@Composable
fun CameraScreen(nav: NavController, mode: String) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // remember keeps one repository, executor, handler and use-case set per composition instead of
    // rebuilding them on each recomposition.
    val repo = remember { LibraryRepo(context) }
    val scope = rememberCoroutineScope()
    // Until the store emits, settings read as empty, so every preference lookup returns null.
    val prefs = context.settingsStore.data.collectAsState(initial = emptyPreferences())
    val permission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Only updates the permission flag; the caller that launches the request decides when to ask.
    val request = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> permission.value = granted }
    // Set once the screen is torn down; capture callbacks check it so late results do not touch
    // state or start saves.
    val disposed = remember { mutableStateOf(false) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val capture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
    }
    val analysis = remember {
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // "append-42" yields 42, while "append-x" or any mode without the prefix yields null.
    val appendId = mode.removePrefix("append-").takeIf { mode.startsWith("append-") }?.toLongOrNull()
    // A null id lets saveCapturedPage create a document on the first save. The new id is kept
    // for later pages and survives recreation.
    val documentId = rememberSaveable { mutableStateOf(appendId) }
    // Kept across recreation together with documentId and latestPage, so the page count and target
    // document survive a configuration change.
    val pageCount = rememberSaveable { mutableStateOf(0) }
    val auto = remember { mutableStateOf(true) }
    val stable = remember { mutableStateOf(false) }
    val sensorAvailable = remember { mutableStateOf(false) }
    val stability = remember { CaptureStability() }
    val tracker = remember { EdgeDetect.Tracker() }
    val liveQuad = remember { mutableStateOf<List<PointF>?>(null) }
    val edgeSteady = remember { mutableStateOf(false) }
    val awaitingNewDocument = remember { mutableStateOf(false) }
    val analysisSize = remember { mutableStateOf<Size?>(null) }
    val flash = remember { mutableStateOf(ImageCapture.FLASH_MODE_OFF) }
    val torch = remember { mutableStateOf(false) }
    // Earliest elapsedRealtime at which auto capture may fire again; 0 imposes no wait.
    val nextCapture = remember { mutableStateOf(0L) }
    val latestPage = rememberSaveable { mutableStateOf<Long?>(null) }
    // Batch is on from the start for batch mode or when appending to an existing document; the
    // user can still toggle it.
    val showBatch = rememberSaveable { mutableStateOf(mode == ScanTool.MODE_BATCH || appendId != null) }
    // Keyed on Unit, so the sensor is looked up and registered once per entry into the
    // composition; without a linear-acceleration sensor, sensorAvailable stays false and
    // steadiness is not required.
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        sensorAvailable.value = sensor != null
        val listener = CameraScreenSensorListener(stability, stable)
        if (sensor != null) {
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        // The value returned here is the effect's cleanup, run when the screen leaves the
        // composition.
        CameraScreenSensorDispose(manager, listener)
    }
    DisposableEffect(Unit) { CameraScreenAnalysisDispose(analysisExecutor, disposed, provider) }
    // Keyed on the provider, so the cleanup for the previous provider runs whenever a new one is
    // stored.
    DisposableEffect(provider.value) { CameraScreenProviderDispose(provider.value) }

    // Wrapping the call in rememberUpdatedState lets the auto-capture effect invoke the latest
    // closure without restarting when unrelated state changes.
    val currentTake by rememberUpdatedState {
        take(
            context, capture, busy, camera, disposed, pageCount, prefs, auto, error, sensorAvailable, stable,
            showBatch, flash, scope, mode, nav, repo, stability, documentId, latestPage, awaitingNewDocument,
            nextCapture, appendId,
        )
    }
    // Any key change cancels the effect, including a pending delay, so a shake, a lost edge or a
    // started capture aborts the countdown.
    LaunchedEffect(auto.value, stable.value, busy.value, edgeSteady.value, awaitingNewDocument.value, sensorAvailable.value) {
        // Auto capture needs auto on, steadiness when a sensor exists, steady edges, no capture in
        // progress, and no pending new-document state.
        if (auto.value && (!sensorAvailable.value || stable.value) && edgeSteady.value && !busy.value && !awaitingNewDocument.value) {
            delay(1000L)
            // After the one-second hold, the edges are checked again and the cooldown is honored;
            // if the cooldown has not passed, nothing retries until a key changes.
            if (edgeSteady.value && SystemClock.elapsedRealtime() >= nextCapture.value) {
                currentTake()
            }
        }
    }
    // The primary and tertiary theme colors are passed to the content for drawing the detected
    // quad.
    val green = MaterialTheme.colorScheme.primary
    val pending = MaterialTheme.colorScheme.tertiary
    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(uiLabel(if (showBatch.value) "Batch scan" else "Scan")) },
                {
                    KitSecondaryButton(
                        onClick = { nav.popBackStack() },
                        modifier = Modifier,
                        enabled = true,
                    ) { Text(uiLabel("Back")) }
                },
            )
        },
    ) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize()) {
            val content = CameraScreenContent(
                showBatch, stability, pageCount, prefs, context, capture, scope, mode, nav, documentId, repo,
                latestPage, appendId, permission, request, analysis, analysisExecutor, tracker, mainHandler, owner,
                green, pending, disposed, awaitingNewDocument, liveQuad, edgeSteady, analysisSize, provider, camera,
                error, sensorAvailable, stable, auto, torch, flash, busy, nextCapture,
            )
            // Runs invoke with the content object as receiver, inside the BoxWithConstraints
            // scope.
            with(content) { invoke() }
        }
    }
}

/** Feeds the size of each linear-acceleration event to [stability] and keeps [stable] current. */
class CameraScreenSensorListener(
    private val stability: CaptureStability,
    private val stable: MutableState<Boolean>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Only the first three values are read, one for each axis.
        val (x, y, z) = event.values
        // Steadiness is re-evaluated on every sensor event.
        stable.value = stability.update(sqrt(x * x + y * y + z * z), SystemClock.elapsedRealtime())
    }

    /**
     * Accuracy changes are ignored; only the values drive steadiness.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}

// Leaves the camera: back to the appended document, or on to the new document (and its crop).
internal fun finish(
    appendId: Long?,
    nav: NavController,
    documentId: MutableState<Long?>,
    latestPage: MutableState<Long?>,
    prefs: State<Preferences>,
    showBatch: MutableState<Boolean>,
) {
    // When appending, the existing document is already below on the back stack, so popping returns
    // to it.
    if (appendId != null) {
        nav.popBackStack()
        return
    }
    // No document id means nothing was saved, so the screen stays where it is.
    val id = documentId.value ?: return
    val page = latestPage.value
    // The crop screen opens only for a known latest page, when the policy is "Always" or outside
    // batch mode; a batch session under any other policy goes straight to the document.
    if (page != null && (prefs.value[KEY_CROP_POLICY] == "Always" || !showBatch.value)) {
        // The document is pushed above library first, so backing out of crop lands on the document
        // rather than the camera.
        nav.navigate("doc/$id") { popUpTo("library") }
        nav.navigate("crop/$id/$page")
    } else {
        nav.navigate("doc/$id") { popUpTo("library") }
    }
}

/** Takes one picture and hands it to [saveCapturedPage]. */
internal fun take(
    context: Context,
    capture: ImageCapture,
    busy: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    disposed: MutableState<Boolean>,
    pageCount: MutableState<Int>,
    prefs: State<Preferences>,
    auto: MutableState<Boolean>,
    error: MutableState<String?>,
    sensorAvailable: MutableState<Boolean>,
    stable: MutableState<Boolean>,
    showBatch: MutableState<Boolean>,
    flash: MutableState<Int>,
    scope: CoroutineScope,
    mode: String,
    nav: NavController,
    repo: LibraryRepo,
    stability: CaptureStability,
    documentId: MutableState<Long?>,
    latestPage: MutableState<Long?>,
    awaitingNewDocument: MutableState<Boolean>,
    nextCapture: MutableState<Long>,
    appendId: Long?,
) {
    // Silently skips a second capture while one is running, before the camera binds, or after
    // teardown.
    if (busy.value || camera.value == null || disposed.value) return
    if (!CaptureSession.canCapture(pageCount.value, prefs.value[KEY_BATCH_LIMIT])) {
        // Turning auto off stops the timed effect from retrying against the limit.
        auto.value = false
        error.value = UiLabels.format(
            context, "Session limit reached (%1\$d pages). Tap Done to open the document.",
            CaptureSession.limit(prefs.value[KEY_BATCH_LIMIT]),
        )
        return
    }
    // Anti-shake blocks a capture only when the setting is "yes" and a sensor is present; devices
    // without the sensor capture freely.
    if (prefs.value[KEY_ANTI_SHAKE] == "yes" && sensorAvailable.value && !stable.value) {
        error.value = "Hold the phone steady before capturing."
        return
    }
    busy.value = true
    error.value = null
    // Batch mode is read now, so toggling it while the picture is taken does not change how this
    // page is saved.
    val batch = showBatch.value
    // The nanoTime suffix keeps concurrent temp files apart. The file is deleted on capture
    // error, when disposed, and by saveCapturedPage once the save attempt ends.
    val file = File(context.cacheDir, "camera_${System.nanoTime()}.jpg")
    // Flash mode is applied per shot, so a change to the toggle takes effect on the next capture.
    capture.flashMode = flash.value
    // The main executor delivers both callbacks on the main thread, where the Compose state below
    // is written.
    capture.takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onError(exception: ImageCaptureException) {
                file.delete()
                // After teardown the error is not shown and busy is left as is.
                if (disposed.value) return
                error.value = UiLabels.format(
                    context, "Capture failed: %1\$s", exception.message.orEmpty()
                )
                busy.value = false
            }

            override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                if (disposed.value) {
                    file.delete()
                    return
                }
                // UNDISPATCHED starts saveCapturedPage at once inside this callback, up to its
                // first suspension; busy is passed along and this branch does not clear it.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    saveCapturedPage(
                        mode, nav, file, repo, context, batch, stability, documentId, prefs, pageCount,
                        latestPage, auto, stable, awaitingNewDocument, nextCapture, appendId, showBatch,
                        error, busy,
                    )
                }
            }
        },
    )
}

/**
 * FlowRow needs the experimental layout opt-in; the controls are stateless and only report taps
 * through the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CameraCaptureControls(
    status: String,
    error: String?,
    limitMessage: String?,
    batch: Boolean,
    auto: Boolean,
    torch: Boolean,
    flash: Int,
    pageCount: Int,
    busy: Boolean,
    cameraReady: Boolean,
    flashAvailable: Boolean,
    canCapture: Boolean,
    onBatch: () -> Unit,
    onAuto: () -> Unit,
    onFlash: () -> Unit,
    onTorch: () -> Unit,
    onCapture: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("camera-controls"),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight with fill = false lets the options shrink and scroll when space is short,
            // keeping the capture row below visible.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .testTag("camera-options")
                    .padding(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    uiLabel(status),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                error?.let { Text(uiLabel(it), color = MaterialTheme.colorScheme.error) }
                // The limit message is shown as given; status and error go through uiLabel.
                limitMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    KitSecondaryButton(onClick = onBatch, modifier = Modifier, enabled = !busy) {
                        Text(if (batch) "Batch: on" else "Batch: off")
                    }
                    KitSecondaryButton(onClick = onAuto, modifier = Modifier, enabled = !busy) {
                        Text(if (auto) "Auto: on" else "Auto: off")
                    }
                    // Flash and torch buttons appear only when the caller reports a flash unit.
                    if (flashAvailable) {
                        KitSecondaryButton(onClick = onFlash, modifier = Modifier, enabled = !busy) {
                            Text(
                                when (flash) {
                                    ImageCapture.FLASH_MODE_AUTO -> "Flash: auto"
                                    ImageCapture.FLASH_MODE_ON -> "Flash: on"
                                    else -> "Flash: off"
                                }
                            )
                        }
                        KitSecondaryButton(onClick = onTorch, modifier = Modifier, enabled = !busy) {
                            Text(if (torch) "Torch: on" else "Torch: off")
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Capture needs no save in progress, a ready camera and room left in the session.
                KitButton(
                    onClick = onCapture,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("camera-capture"),
                    enabled = !busy && cameraReady && canCapture,
                ) { Text(uiLabel(if (busy) "Saving..." else "Capture")) }
                // Done is enabled only after at least one page and never while a capture is still
                // saving.
                KitSecondaryButton(
                    onClick = onDone,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("camera-done"),
                    enabled = pageCount > 0 && !busy,
                ) { Text(uiFormat("Done (%1\$d)", pageCount)) }
            }
        }
    }
}
