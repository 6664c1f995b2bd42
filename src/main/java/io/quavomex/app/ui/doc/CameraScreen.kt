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
import androidx.datastore.preferences.core.emptyPreferences
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.KEY_ANTI_SHAKE
import io.quavomex.app.ui.settings.KEY_BATCH_LIMIT
import io.quavomex.app.ui.settings.KEY_CROP_POLICY
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.CaptureStability
import io.quavomex.app.util.EdgeDetect
import io.quavomex.app.util.PerspectiveCrop
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.Executors

/** Rotate normalized 0..1 corner points to match UI rotation steps. */
private fun rotateQuad(quad: List<PointF>, degrees: Int): List<PointF> {
    // This normalizes any input to 0..359, so -90 becomes 270 and 450 becomes 90. Values that are
    // not multiples of 90 fall to the else branch and are left unrotated.
    val rotation = ((degrees % 360) + 360) % 360
    val rotated = quad.map { p ->
        when (rotation) {
            // Points are normalized 0..1, so a quarter turn maps (x, y) to (1 - y, x). For
            // example, (0, 0) moves to (1, 0).
            90 -> PointF(1f - p.y, p.x)
            180 -> PointF(1f - p.x, 1f - p.y)
            270 -> PointF(p.y, 1f - p.x)
            else -> PointF(p.x, p.y)
        }
    }
    // Rotating moves every corner one slot per 90°, so this cyclic shift puts the corner that now
    // sits in the first screen position back at index 0. For example, 90° gives shift 3, so
    // output[0] = rotated[3], and 0° gives shift (4 - 0) % 4 = 0.
    val shift = (4 - rotation / 90) % 4
    return List(4) { index -> rotated[(index + shift) % 4] }
}

/** Document camera with live edge detection, auto capture and single/batch modes. */
@Composable
fun CameraScreen(nav: NavController, mode: String) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val repo = remember { LibraryRepo(context) }
    val scope = rememberCoroutineScope()
    val prefs by context.settingsStore.data.collectAsState(initial = emptyPreferences())
    var permission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val request = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> permission = granted }
    // Camera callbacks, the provider future and analyzer posts can arrive after this screen leaves
    // composition. Each of them checks this flag first.
    var disposed by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf<Camera?>(null) }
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
    // The single thread runs the analyzer one frame at a time, so tracker.feed is never called
    // concurrently. The thread is shut down on dispose.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // The analyzer runs off the main thread. Its results are posted here before they touch Compose
    // state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var provider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only a mode of the form "append-<number>" yields an id. A non-numeric suffix gives null and
    // scans into a new document.
    val appendId = mode.removePrefix("append-").takeIf { mode.startsWith("append-") }?.toLongOrNull()
    // A null id lets addCapturedPage create a document on the first save. The returned id is kept
    // for later pages and survives recreation.
    var documentId by rememberSaveable { mutableStateOf(appendId) }
    var pageCount by rememberSaveable { mutableStateOf(0) }
    var auto by remember { mutableStateOf(true) }
    var stable by remember { mutableStateOf(false) }
    var sensorAvailable by remember { mutableStateOf(false) }
    val stability = remember { CaptureStability() }
    val tracker = remember { EdgeDetect.Tracker() }
    var liveQuad by remember { mutableStateOf<List<PointF>?>(null) }
    var edgeSteady by remember { mutableStateOf(false) }
    var awaitingNewDocument by remember { mutableStateOf(false) }
    var analysisSize by remember { mutableStateOf<Size?>(null) }
    var flash by remember { mutableStateOf(ImageCapture.FLASH_MODE_OFF) }
    var torch by remember { mutableStateOf(false) }
    var nextCapture by remember { mutableStateOf(0L) }
    var latestPage by rememberSaveable { mutableStateOf<Long?>(null) }
    var showBatch by rememberSaveable { mutableStateOf(mode == "batch" || appendId != null) }
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // If the device has no linear-acceleration sensor, sensorAvailable stays false and no
        // listener is registered.
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        sensorAvailable = sensor != null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                stability.feed(
                    event.values[0], event.values[1], event.values[2],
                    SystemClock.elapsedRealtime(),
                )
                // Steadiness is re-evaluated on every sensor event, using the same clock that was
                // fed to stability.
                stable = stability.isSteady(SystemClock.elapsedRealtime())
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (sensor != null) {
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { manager.unregisterListener(listener) }
    }
    DisposableEffect(Unit) {
        onDispose {
            // The flag is set before unbinding, so results that are already posted or in flight
            // drop themselves.
            disposed = true
            provider?.unbindAll()
            analysisExecutor.shutdown()
        }
    }
    // When the provider changes, the previous instance is unbound.
    DisposableEffect(provider) {
        val current = provider
        onDispose { current?.unbindAll() }
    }

    // Leaves the camera: back to the appended document, or on to the new document (and its crop).
    fun finish() {
        // When appending, the caller's document screen is already below, so the camera just
        // returns to it.
        if (appendId != null) {
            nav.popBackStack()
            return
        }
        // With no document there is nothing to open, for example when Done is tapped before any
        // save.
        val id = documentId ?: return
        val page = latestPage
        // The document is pushed first, with the library as the root below it. Leaving crop then
        // returns to the document, and the camera is no longer on the back stack.
        if (page != null && (prefs[KEY_CROP_POLICY] == "Always" || !showBatch)) {
            nav.navigate("doc/$id") { popUpTo("library") }
            nav.navigate("crop/$id/$page")
        } else {
            nav.navigate("doc/$id") { popUpTo("library") }
        }
    }

    fun take() {
        if (busy || camera == null || disposed) return
        // Auto capture is turned off at the limit, so the auto loop does not keep retrying and
        // showing the error.
        if (!CaptureSession.canCapture(pageCount, prefs[KEY_BATCH_LIMIT])) {
            auto = false
            error = UiLabels.format(
                context, "Session limit reached (%1\$d pages). Tap Done to open the document.",
                CaptureSession.limit(prefs[KEY_BATCH_LIMIT]),
            )
            return
        }
        // The anti-shake setting is ignored when no sensor exists, because stable would never turn
        // true.
        if (prefs[KEY_ANTI_SHAKE] == "yes" && sensorAvailable && !stable) {
            error = "Hold the phone steady before capturing."
            return
        }
        busy = true
        error = null
        // Batch mode is read when the shot is taken, so toggling Batch while the page saves does
        // not change what happens after the save.
        val batch = showBatch
        // The nanoTime suffix keeps concurrent temp files apart. The file is deleted on every
        // path: on capture error, when disposed, and in the finally block after saving.
        val file = File(context.cacheDir, "camera_${System.nanoTime()}.jpg")
        capture.flashMode = flash
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exception: ImageCaptureException) {
                    file.delete()
                    if (disposed) return
                    error = UiLabels.format(
                        context, "Capture failed: %1\$s", exception.message.orEmpty()
                    )
                    busy = false
                }

                override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                    if (disposed) {
                        file.delete()
                        return
                    }
                    // UNDISPATCHED runs the save block on the main-thread callback right away, up
                    // to its first suspension, instead of queueing it.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                            val savedPage = repo.addCapturedPage(documentId, file)
                            documentId = savedPage.documentId
                            latestPage = savedPage.pageId
                            pageCount += 1
                            // This forces a fresh steady reading from the sensor before the next
                            // auto shot.
                            stable = false
                            if (batch) {
                                // Wait until the current page leaves the frame before auto capturing again.
                                awaitingNewDocument = true
                                busy = false
                                // Once this page reaches the limit, auto capture stops. Manual
                                // capture is disabled through canCapture.
                                if (!CaptureSession.canCapture(pageCount, prefs[KEY_BATCH_LIMIT])) {
                                    auto = false
                                }
                            } else {
                                busy = false
                                finish()
                            }
                        } catch (e: Exception) {
                            error = UiLabels.format(
                                context, "Capture failed: %1\$s", e.message.orEmpty()
                            )
                            busy = false
                        } finally {
                            file.delete()
                        }
                    }
                }
            },
        )
    }

    // The delayed effect below calls this wrapper, so it always invokes take() with the latest
    // state.
    val currentTake by rememberUpdatedState { take() }
    // A change to any key during the delay cancels the pending shot and restarts the check.
    LaunchedEffect(auto, stable, busy, edgeSteady, awaitingNewDocument, sensorAvailable) {
        // Without a linear-acceleration sensor, steadiness is not required. An edge lock alone is
        // enough.
        if (auto && (!sensorAvailable || stable) && edgeSteady && !busy && !awaitingNewDocument) {
            delay(1000L)
            if (edgeSteady && SystemClock.elapsedRealtime() >= nextCapture) {
                currentTake()
            }
        }
    }
    val green = MaterialTheme.colorScheme.primary
    val pending = MaterialTheme.colorScheme.tertiary
    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(if (showBatch) "Batch scan" else "Scan") },
                {
                    KitSecondaryButton(
                        onClick = { nav.popBackStack() },
                        modifier = Modifier,
                        enabled = true,
                    ) { Text("Back") }
                },
            )
        },
    ) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize()) {
            if (!permission) {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(uiLabel("Camera access is needed to scan documents."), textAlign = TextAlign.Center)
                    KitButton(
                        onClick = { request.launch(Manifest.permission.CAMERA) },
                        modifier = Modifier,
                        enabled = true,
                    ) { Text("Allow camera") }
                }
            } else {
                val frame = analysisSize
                // Before the first analyzed frame arrives, a 3:4 aspect is assumed.
                val aspect = frame?.let { it.width.toFloat() / it.height } ?: (3f / 4f)
                // The preview fits both bounds. For example, 360×800 dp at 3:4 gives min(360, 600)
                // = 360 wide and 480 tall.
                val previewWidth = minOf(maxWidth, maxHeight * aspect)
                Box(Modifier.align(Alignment.TopCenter).size(previewWidth, previewWidth / aspect)) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { viewContext ->
                            val view = PreviewView(viewContext).apply {
                                // FIT_CENTER shows the whole preview uncropped inside a box
                                // already sized to the analysis aspect. This lets normalized
                                // corners map straight onto the canvas.
                                scaleType = PreviewView.ScaleType.FIT_CENTER
                            }
                            val future = ProcessCameraProvider.getInstance(viewContext)
                            future.addListener({
                                // The provider future can finish after the screen has been
                                // disposed. Binding at that point would start the camera with no
                                // UI.
                                if (disposed) return@addListener
                                try {
                                    val cameraProvider = future.get()
                                    provider = cameraProvider
                                    val preview = Preview.Builder().build()
                                    preview.setSurfaceProvider(view.surfaceProvider)
                                    analysis.setAnalyzer(analysisExecutor) { image ->
                                        val rotation = image.imageInfo.rotationDegrees
                                        // For 90° and 270° the sides are swapped, so frameSize is
                                        // in display orientation and matches the quad after
                                        // rotateQuad.
                                        val frameSize = if (rotation % 180 == 0) {
                                            Size(image.width, image.height)
                                        } else {
                                            Size(image.height, image.width)
                                        }
                                        val quad = try {
                                            usableQuad(EdgeDetect.detect(image)?.let { rotateQuad(it, rotation) })
                                        } finally {
                                            image.close()
                                        }
                                        val steady = tracker.feed(quad)
                                        mainHandler.post {
                                            if (disposed) return@post
                                            analysisSize = frameSize
                                            liveQuad = quad
                                            edgeSteady = steady
                                            // A frame with no usable quad counts as the previous
                                            // page having left the view. This re-arms auto capture
                                            // in batch mode.
                                            if (quad == null) awaitingNewDocument = false
                                        }
                                    }
                                    // This clears any earlier binding of these use cases before
                                    // binding them again to this owner.
                                    cameraProvider.unbindAll()
                                    camera = cameraProvider.bindToLifecycle(
                                        owner,
                                        CameraSelector.DEFAULT_BACK_CAMERA,
                                        preview,
                                        capture,
                                        analysis,
                                    )
                                } catch (e: Exception) {
                                    error = UiLabels.format(
                                        context, "Camera unavailable: %1\$s", e.message.orEmpty()
                                    )
                                }
                            }, ContextCompat.getMainExecutor(viewContext))
                            view
                        },
                    )
                    Canvas(Modifier.fillMaxSize()) {
                        val quad = liveQuad ?: return@Canvas
                        val path = Path().apply {
                            moveTo(quad[0].x * size.width, quad[0].y * size.height)
                            for (i in 1 until quad.size) {
                                lineTo(quad[i].x * size.width, quad[i].y * size.height)
                            }
                            close()
                        }
                        drawPath(
                            path,
                            color = if (edgeSteady) green else pending,
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }
                CameraCaptureControls(
                    status = when {
                        busy -> "Saving..."
                        awaitingNewDocument -> "Place the next page."
                        liveQuad == null -> "Looking for a document..."
                        sensorAvailable && !stable -> "Hold the phone steady."
                        edgeSteady -> "Document found."
                        else -> "Document detected."
                    },
                    error = error,
                    limitMessage = if (showBatch) {
                        UiLabels.format(
                            context, "%1\$d of %2\$d pages",
                            pageCount, CaptureSession.limit(prefs[KEY_BATCH_LIMIT]),
                        )
                    } else {
                        null
                    },
                    batch = showBatch,
                    auto = auto,
                    torch = torch,
                    flash = flash,
                    pageCount = pageCount,
                    busy = busy,
                    cameraReady = camera != null && !disposed,
                    flashAvailable = camera?.cameraInfo?.hasFlashUnit() == true,
                    canCapture = CaptureSession.canCapture(pageCount, prefs[KEY_BATCH_LIMIT]),
                    onBatch = { showBatch = !showBatch },
                    onAuto = { auto = !auto },
                    onFlash = {
                        flash = when (flash) {
                            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
                            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
                            else -> ImageCapture.FLASH_MODE_OFF
                        }
                    },
                    onTorch = {
                        torch = !torch
                        camera?.cameraControl?.enableTorch(torch)
                    },
                    onCapture = { take() },
                    onDone = { finish() },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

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
                KitButton(
                    onClick = onCapture,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("camera-capture"),
                    enabled = !busy && cameraReady && canCapture,
                ) { Text(if (busy) "Saving..." else "Capture") }
                KitSecondaryButton(
                    onClick = onDone,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("camera-done"),
                    enabled = pageCount > 0 && !busy,
                ) { Text("Done ($pageCount)") }
            }
        }
    }
}
