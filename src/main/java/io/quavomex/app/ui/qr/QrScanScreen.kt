/*
 * Runs a camera screen that finds QR codes and barcodes, saves the first one it reads, and opens
 * that code's result screen. CameraX shows a preview and passes each frame to ML Kit, then the
 * scan state is written back into Compose state. A hit or a failure turns off the scanning flag,
 * and the frames that follow are ignored until retry or scan again. Each run of the camera effect
 * owns its own provider binding, scanner, executor and disposed flag, and onDispose releases them.
 * The status panel reads the error, the result and the format, and calls back into the screen to
 * retry, copy or scan again.
 */
package io.quavomex.app.ui.qr

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitEmptyState
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Maps an ML Kit barcode format constant to a display name. */
fun qrFormatName(format: Int): String = when (format) {
    // Each listed ML Kit format constant maps to a fixed name. Any other value falls through to
    // the generic "Barcode" label, and that label is also what gets saved with the scan.
    Barcode.FORMAT_QR_CODE -> "QR code"
    Barcode.FORMAT_CODE_128 -> "Code 128"
    Barcode.FORMAT_CODE_39 -> "Code 39"
    Barcode.FORMAT_CODE_93 -> "Code 93"
    Barcode.FORMAT_CODABAR -> "Codabar"
    Barcode.FORMAT_DATA_MATRIX -> "Data Matrix"
    Barcode.FORMAT_EAN_13 -> "EAN-13"
    Barcode.FORMAT_EAN_8 -> "EAN-8"
    Barcode.FORMAT_ITF -> "ITF"
    Barcode.FORMAT_UPC_A -> "UPC-A"
    Barcode.FORMAT_UPC_E -> "UPC-E"
    Barcode.FORMAT_PDF417 -> "PDF417"
    Barcode.FORMAT_AZTEC -> "Aztec"
    else -> "Barcode"
}

/**
 * QR/barcode scanner. CameraX feeds frames to ML Kit via an [ImageAnalysis] analyzer bound to the
 * lifecycle. A lifecycle observer re-enables scanning when the screen resumes, so backgrounding
 * can't leave the scanner frozen.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun QrScanScreen(nav: NavController) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Built once per composition and kept across recompositions. It is handed to handleScannedCode
    // to store each hit.
    val repo = remember { LibraryRepo(context) }
    // The save coroutine runs in this composition-bound scope, so it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Starts from the current grant, so a camera permission that was already given skips the
    // request dialog.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback writes hasPermission, which is a key of the camera effect, so granting access
    // triggers the camera binding.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasPermission = granted }
    // Runs once on first composition. After a denial, the empty state's button is the only way to
    // ask again.
    LaunchedEffect(Unit) {
        if (!hasPermission) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // Controls whether the analyzer acts on a frame. It starts true and is set false after a hit
    // or a recognition error.
    var scanning by remember { mutableStateOf(true) }
    // A non-null result means a code is on display. While it is set, the resume observer does not
    // re-enable scanning.
    var result by remember { mutableStateOf<String?>(null) }
    var format by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Serves only as an effect key, and retry increments it to force a full rebind.
    var attempt by remember { mutableIntStateOf(0) }
    // Created once and reused by every rebind. Each effect run builds a new Preview whose surface
    // points at this view.
    val previewView = remember { PreviewView(context) }

    // (Re)bind the camera whenever permission, the lifecycle owner or [attempt] (bumped by retry)
    // changes. The disposed flag keeps a disposed effect from re-enabling scanning or acting on an
    // in-flight result.
    DisposableEffect(hasPermission, lifecycleOwner, attempt) {
        // Scoped to one effect run and set in onDispose. Callbacks captured from this run check it
        // so they stop acting once the run is torn down.
        var disposed = false
        // Assigned only when the provider future resolves. If disposal comes first it stays null,
        // and onDispose skips the unbind.
        var provider: ProcessCameraProvider? = null
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // While the analyzer holds a frame open until ML Kit completes, newer frames replace each
        // other, so only the latest one waits.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // The scanner is created only with permission. When it is null, the effect skips binding
        // and there is nothing to close.
        val scanner: BarcodeScanner? = if (hasPermission) BarcodeScanning.getClient() else null
        // Frames are analysed one at a time on this thread. onDispose shuts it down.
        val executor = Executors.newSingleThreadExecutor()

        // Re-enable scanning on resume unless a result is pending.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && result == null) scanning = true
        }
        // Added on every run and removed in onDispose, so only the current run's observer is
        // active.
        lifecycleOwner.lifecycle.addObserver(observer)

        if (hasPermission && scanner != null) {
            // The listener runs on the main executor, so state writes and bindToLifecycle happen
            // on the main thread.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // The effect may be disposed before the provider future completes. In that case
                // nothing is bound.
                if (!disposed) {
                    try {
                        provider = future.get()
                        analysis.setAnalyzer(executor) { proxy ->
                            val image = proxy.image
                            // A frame is analysed only if it has an image, scanning is on, and
                            // this run is live.
                            if (image != null && scanning && !disposed) {
                                try {
                                    // The frame's rotation is passed along so ML Kit reads the
                                    // code upright.
                                    val input = InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees)
                                    // Processing is asynchronous, and the complete listener closes
                                    // the proxy after success or failure.
                                    scanner.process(input)
                                        .addOnSuccessListener { codes ->
                                            val code = codes.firstOrNull { !it.rawValue.isNullOrBlank() }
                                            // Re-check at delivery-time: a slow result must not act after dispose
                                            // or flip [scanning] off after the screen has left.
                                            if (!disposed && scanning && code != null) {
                                                // Turned off before anything else. If two frames
                                                // both return codes, the second delivery fails the
                                                // scanning check and is dropped.
                                                scanning = false
                                                // Setting result also keeps the resume observer from
                                                // turning scanning back on.
                                                result = code.rawValue
                                                format = qrFormatName(code.format)
                                                scope.launch {
                                                    // Receives the format name just computed, so the
                                                    // saved entry and the panel show the same label.
                                                    handleScannedCode(repo, code, disposed, nav, context, format)
                                                }
                                            }
                                        }
                                        .addOnFailureListener { e ->
                                            if (!disposed) {
                                                // The message appears in the status panel, and
                                                // analysis stays off until the user taps retry.
                                                error = UiLabels.format(context, "Code recognition failed: %1\$s", e.message ?: "")
                                                scanning = false
                                            }
                                        }
                                        .addOnCompleteListener { proxy.close() }
                                } catch (e: Exception) {
                                    // fromMediaImage / process may throw synchronously; the ImageProxy must
                                    // still be closed so the analyzer keeps receiving frames.
                                    proxy.close()
                                    // This catch runs on the analyzer thread, so the state writes
                                    // are posted to the main thread.
                                    ContextCompat.getMainExecutor(context).execute {
                                        if (!disposed) {
                                            error = UiLabels.format(context, "Code recognition unavailable: %1\$s", UiLabels.failure(context, e))
                                            scanning = false
                                        }
                                    }
                                }
                            } else {
                                // A skipped frame still has to be closed, or CameraX stops
                                // delivering new ones.
                                proxy.close()
                            }
                        }
                        // The use cases then start and stop with the lifecycle owner. If binding
                        // throws, for example when there is no back camera, the catch below
                        // handles it.
                        provider!!.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    } catch (e: Exception) {
                        // Scanning stays true here, and the retry button bumps attempt to rebuild
                        // the binding from scratch.
                        error = UiLabels.format(context, "Camera unavailable: %1\$s", UiLabels.failure(context, e))
                    }
                }
            }, ContextCompat.getMainExecutor(context))
        }
        // The flag is set first so late callbacks bail out. Then the observer, analyzer, this
        // run's use cases, the scanner and the executor are released.
        onDispose {
            disposed = true
            lifecycleOwner.lifecycle.removeObserver(observer)
            analysis.clearAnalyzer()
            // Only this run's preview and analysis are unbound, not every use case on the
            // provider.
            provider?.unbind(preview, analysis)
            scanner?.close()
            executor.shutdown()
        }
    }

    Scaffold(topBar = {
            KitMobileHeader(
                title = { qrScanTitle() },
                navigationIcon = { qrScanLeading(nav) },
                actions = { qrScanActions(nav) },
            )
        }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Without permission the preview is never composed, and only the request prompt shows.
            if (!hasPermission) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    KitEmptyState(
                        title = uiLabel("Allow camera access"),
                        message = uiLabel("Quavomex needs your camera to scan QR codes and barcodes. Your camera stays on this device."),
                        icon = R.drawable.kit_camera,
                        actionLabel = uiLabel("Grant permission"),
                        onAction = { permLauncher.launch(Manifest.permission.CAMERA) },
                    )
                }
            } else {
                // weight(1f) gives the preview whatever height the status panel leaves free.
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The factory returns the remembered view, so recomposition keeps the same
                    // PreviewView that the bindings target.
                    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                }
                // The three lambdas are, in order, onRetry, onCopy and onAgain.
                QrScannerStatus(
                    error,
                    result,
                    format,
                    {
                        // Retry clears both messages and turns scanning back on. Bumping attempt
                        // then disposes the effect and binds a fresh camera, scanner and executor.
                        error = null
                        result = null
                        scanning = true
                        attempt++
                    },
                    { r ->
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip holds the raw result text under the label "code".
                        cm.setPrimaryClip(ClipData.newPlainText("code", r))
                        Toast.makeText(context, UiLabels.text(context, "Copied"), Toast.LENGTH_SHORT).show()
                    },
                    {
                        // Scan again does not rebind. The existing analyzer resumes as soon as
                        // scanning is true.
                        result = null
                        scanning = true
                    },
                )
            }
        }
    }
}

/**
 * Status panel rendered below the camera preview with the error, the recognised code and its
 * actions. Capped in height and internally scrollable so a long result cannot push the layout,
 * with the preview Box's weight(1f) keeping the camera on screen above it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QrScannerStatus(
    error: String?,
    result: String?,
    format: String,
    onRetry: () -> Unit,
    onCopy: (String) -> Unit,
    onAgain: () -> Unit,
) {
    // With heightIn(max = 280.dp), short content shrinks the panel while long content is capped at
    // that height.
    Surface(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .testTag("qr-status-panel"),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The scroll works because the parent Surface bounds the height.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An error and a result can show together, and the error block comes first.
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error)
                KitSecondaryButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                    label = { qrScanRetryLabel() },
                )
            }
            // Whenever no result is set the hint appears, even below an error.
            if (result != null) {
                Text(
                    format,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Lets the user select and copy part of the text instead of the whole value.
                SelectionContainer {
                    qrResultText(result)
                }
                // The buttons wrap onto a new row when the width is too small for both.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    qrResultActions(onCopy = onCopy, result = result, onAgain = onAgain)
                }
            } else {
                Text(
                    uiLabel("Point the camera at a QR code or barcode"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Saves a recognised code to the scan history and opens its result screen, unless the scan screen
 * is gone by then. A failed save is told, and the scan screen keeps the result with its actions.
 */
internal suspend fun handleScannedCode(
    repo: LibraryRepo,
    code: Barcode,
    disposed: Boolean,
    nav: NavController,
    context: Context,
    format: String,
) {
    try {
        // A null rawValue is stored as an empty string. The returned id becomes the route
        // argument, as in "qrresult/42".
        val id = repo.insertQrScan(code.rawValue.orEmpty(), format)
        if (!disposed) nav.navigate("qrresult/$id")
    } catch (e: Exception) {
        // Cancellation is rethrown so that leaving the screen mid-save is not reported as a failed
        // save.
        if (e is CancellationException) throw e
        if (!disposed) {
            Toast.makeText(context, UiLabels.format(context, "Could not save code: %1\$s", UiLabels.failure(context, e)), Toast.LENGTH_LONG).show()
        }
    }
}

@Composable
internal fun qrScanTitle() = Text(uiLabel("Scan a code"))

@Composable
internal fun qrScanLeading(nav: NavController) = QrBackButton(nav)()

/** The header's actions: the way to the scan history. */
@Composable
internal fun qrScanActions(nav: NavController) =
    KitSecondaryButton(onClick = { nav.navigate("qrhistory") }) { Text(uiLabel("History")) }

/**
 * This is the label of the button under an error message, which calls onRetry.
 */
@Composable
internal fun qrScanRetryLabel() = Text(uiLabel("Retry scanner"))

@Composable
internal fun qrResultText(result: String) = Text(result, style = MaterialTheme.typography.bodyLarge)

/**
 * As a FlowRowScope extension it can only be placed inside the panel's FlowRow.
 */
@Composable
internal fun FlowRowScope.qrResultActions(onCopy: (String) -> Unit, result: String, onAgain: () -> Unit) {
    // Passes the displayed result to onCopy, which puts it on the clipboard and shows a toast.
    KitSecondaryButton(onClick = { onCopy(result) }) { Text(uiLabel("Copy")) }
    // onAgain clears the result and re-enables scanning on the current binding.
    KitButton(onClick = onAgain) { Text(uiLabel("Scan again")) }
}
