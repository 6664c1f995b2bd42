/*
 * Compose screen for capturing the front and an optional back of an ID card or passport, then
 * saving them as pages of one new library document. IdScanScreen owns the state and passes it to
 * IdCaptureContent, whose callbacks run scan and save. A scanned side comes back in one of two
 * ways: through the activity-result launcher, or, when the scanner cannot start, as a string on
 * the saved state handle that the camera route writes. The pending side (scanningFor) and the busy
 * flag act as locks. scan and save check them, and the UI disables its controls while either is
 * set.
 */
package io.quavomex.app.ui.idscan

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitCapturePanel
import io.quavomex.app.ui.kit.KitIcon
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.ui.ocr.OcrNavigationIcon
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.ImageDecode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ID-specific scan flow that stores the front and, optionally, the back of a card as pages of
 * one document. Tapping a side scans or replaces it in-session; only the save button persists
 * anything to the library.
 */
@Composable
fun IdScanScreen(nav: NavController) {
    val ctx = LocalContext.current
    // Remembered so that recompositions reuse one repository instead of building a new one on
    // every pass.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()

    // These three survive configuration changes and process recreation while the scanner activity
    // is in front, so the result callback can still tell which side it was for.
    var front by rememberSaveable { mutableStateOf<Uri?>(null) }
    var back by rememberSaveable { mutableStateOf<Uri?>(null) }
    var scanningFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so busy and err reset to false and null if the screen is recreated.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // A successful scan fills the side it was started for; any result clears the pending side.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Only the first returned page URI is used; any further pages are dropped.
            ScanTool.pageUris(GmsDocumentScanningResult.fromActivityResultIntent(res.data))
                .firstOrNull()?.let {
                    // If scanningFor is null or any other value here, the scanned URI is
                    // discarded.
                    when (scanningFor) {
                        "front" -> front = it
                        "back" -> back = it
                    }
                }
        }
        // Cleared on success, cancellation and failure alike, which releases the lock that scan()
        // checks so later taps work again.
        scanningFor = null
    }

    // Photos taken on the fallback camera screen come back through the saved state as "side|uri".
    val photoResult = nav.currentBackStackEntry?.savedStateHandle?.getStateFlow("quavomex-id-photo", "")?.collectAsState()?.value
    // Keyed on the string value, so the effect runs once for each new result.
    LaunchedEffect(photoResult) {
        val result = photoResult.orEmpty()
        if (result.isNotEmpty()) {
            // limit = 2 keeps any later '|' inside the URI. For example, "back|a|b" gives side
            // "back" and value "a|b". A string without '|' is ignored, and any side other than
            // "front" fills back.
            result.split("|", limit = 2).takeIf { it.size == 2 }?.let { (side, value) ->
                if (side == "front") front = Uri.parse(value) else back = Uri.parse(value)
            }
            // Resetting to "" consumes the result so it is not applied twice. The effect then
            // reruns, but the empty check skips it.
            nav.currentBackStackEntry?.savedStateHandle?.set("quavomex-id-photo", "")
        }
    }

    // The lambdas are rebuilt on each recomposition, so scan and save receive the state values
    // current at the time of the click.
    IdCaptureContent(
        front = front,
        back = back,
        busy = busy,
        pending = scanningFor != null,
        error = err,
        onScan = { requestedSide ->
            scan(scope, busy, scanningFor, { scanningFor = it }, { err = it }, ctx, scanLauncher, nav, requestedSide)
        },
        onSave = { save(scope, front, busy, scanningFor, { busy = it }, backUri = back, { err = it }, repo, nav, ctx) },
        onBack = { nav.popBackStack() },
    )
}

/**
 * Starts the document scanner for one side. If the scanner cannot be started, the pending side
 * is cleared and that side is routed to the camera screen instead.
 */
private fun scan(
    scope: CoroutineScope,
    busy: Boolean,
    scanningFor: String?,
    setScanningFor: (String?) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    nav: NavController,
    requestedSide: String,
) {
    // Repeats the UI's disabled state, so a tap is ignored while saving or while another scan is
    // pending.
    if (busy || scanningFor != null) return
    setError(null)
    // Set before launching so the result callback knows the target side, and so pending turns true
    // and disables the panels at once.
    setScanningFor(requestedSide)

    scope.launch {
        try {
            // Any exception while building or launching the request, such as the scanner being
            // unavailable, leads to the camera fallback below.
            val sender = ScanTool.scanIntentSender(ScanTool.activity(context), ScanTool.MODE_SINGLE)
            val request = IntentSenderRequest.Builder(sender)
                .build()
            launcher.launch(request)
        } catch (cancellation: CancellationException) {
            setScanningFor(null)
            throw cancellation
        } catch (_: Exception) {
            // Cleared before navigating because the camera result arrives through the saved state
            // handle and never reaches the launcher callback that would clear it.
            setScanningFor(null)
            // For example, a failed front scan navigates to "camera/id-front". The photo comes
            // back through "quavomex-id-photo".
            nav.navigate("camera/id-$requestedSide")
        }
    }
}

/**
 * Saves the front and the optional back as a new document and opens it. Front is mandatory.
 * On failure a document that was already created is cleaned up and the error is shown.
 */
private fun save(
    scope: CoroutineScope,
    front: Uri?,
    busy: Boolean,
    scanningFor: String?,
    setBusy: (Boolean) -> Unit,
    backUri: Uri?,
    setError: (String?) -> Unit,
    repo: LibraryRepo,
    nav: NavController,
    context: Context,
) {
    // Without a front nothing happens and busy stays false.
    val frontUri = front ?: return
    if (busy || scanningFor != null) return
    // Set synchronously, before the coroutine starts, so a second tap in the same frame fails the
    // check above.
    setBusy(true)
    setError(null)

    scope.launch {
        // Holds the ID only once creation has succeeded, so the catch blocks delete only a
        // document that actually exists.
        var documentId: Long? = null
        try {
            // The pattern is year, month, day, then 24-hour time, separated by an underscore;
            // Locale.US keeps the digits ASCII whatever the device language.
            val name = "ID " + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val createdId = repo.createDocument(name)
            documentId = createdId
            // The front is added before the back, which fixes the page order as front then back.
            repo.addCapturedPage(createdId, frontUri, false)
            backUri?.let { repo.addCapturedPage(createdId, it, false) }
            // popUpTo("library") removes the screens above library, so Back from the new document
            // returns there instead of to this screen.
            nav.navigate("doc/$createdId") { popUpTo("library") }
        } catch (cancellation: CancellationException) {
            // NonCancellable lets the suspending lookup and delete finish even though the
            // coroutine is being cancelled. The document is found by ID in the current list and
            // deleted only if it is present.
            documentId?.let { id -> withContext(NonCancellable) { repo.documentsNow().firstOrNull { it.id == id }?.let { repo.deleteDocument(it) } } }
            throw cancellation
        } catch (error: Exception) {
            // Same cleanup as for cancellation, but the error is shown instead of rethrown.
            documentId?.let { id -> withContext(NonCancellable) { repo.documentsNow().firstOrNull { it.id == id }?.let { repo.deleteDocument(it) } } }
            setError(
                UiLabels.format(
                    context,
                    "Save failed: %1\$s",
                    UiLabels.failure(context, error),
                )
            )
        } finally {
            // Runs on every path, including cancellation, so the screen never stays stuck in the
            // saving state.
            setBusy(false)
        }
    }
}

/**
 * Two capture areas driven by a single busy/error state: front is required before saving,
 * back is optional.
 */
@Composable
fun IdCaptureContent(
    front: Uri?,
    back: Uri?,
    busy: Boolean,
    pending: Boolean,
    error: String?,
    onScan: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(uiLabel("Scan ID / passport")) },
                { OcrNavigationIcon(onBack) },
                uiLabel("Keep both sides together in one document."),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One identical layout per side. The side string passed to onScan matches the "front"
            // and "back" keys that the result handlers check.
            for (side in listOf("front", "back")) {
                val isFront = side == "front"
                val uri = if (isFront) front else back
                KitSection(
                    title = uiLabel(if (isFront) "Front of ID" else "Back of ID"),
                    caption = uiLabel(if (isFront) "Required" else "Optional"),
                )
                KitCapturePanel(
                    title = uiLabel(
                        when {
                            // The empty cases are checked first, so the title reads scan for a
                            // missing side and replace for a captured one.
                            uri == null && isFront -> "Tap to scan front"
                            uri == null -> "Tap to scan back"
                            isFront -> "Tap to replace front"
                            else -> "Tap to replace back"
                        }
                    ),
                    subtitle = uiLabel("ID card or passport"),
                    onClick = { if (!busy && !pending) onScan(side) },
                    enabled = !busy && !pending,
                ) {
                    CapturePreview(uri, context, side)
                }
            }
            if (error != null) {
                Text(text = error, color = MaterialTheme.colorScheme.error)
            }
            // Shown during a save and also while the scanner is pending.
            if (busy || pending) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(8.dp))
            KitButton(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
                enabled = front != null && !busy && !pending,
            ) {
                SaveButtonContent(busy)
            }
        }
    }
}

/** The captured side's picture inside its panel, or the camera sign while the side is empty. */
@Composable
fun CapturePreview(uri: Uri?, context: Context, side: String) {
    val description = uiLabel(if (side == "front") "Front of ID" else "Back of ID")
    // Decoded once per URI. A decode failure becomes null, and the camera icon is shown instead.
    val image = remember(uri) { uri?.let { runCatching { ImageDecode.read(context, it, 1024) }.getOrNull() } }
    // Keyed on the bitmap, so the old one is recycled when a new URI produces a new image or when
    // the preview leaves composition.
    DisposableEffect(image) { onDispose { image?.recycle() } }
    if (image != null) {
        Image(image.asImageBitmap(), description, Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit)
    } else {
        KitIcon(R.drawable.kit_camera, description)
    }
}

/**
 * Switches the save button's label to a saving text while busy is true.
 */
@Composable
fun SaveButtonContent(busy: Boolean) {
    Text(uiLabel(if (busy) "Saving..." else "Save ID document"))
}
