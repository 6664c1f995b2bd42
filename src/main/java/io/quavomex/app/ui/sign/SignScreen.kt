/*
 * Lets the user draw, type, import or reuse a saved signature, then preview and position it on a
 * page of the document and write it onto that page. Every piece of screen state is a remembered
 * MutableState holder, and the holders themselves are passed to the helper functions so they read
 * values at call time and can write back into the screen. The header button drives the flow: the
 * first press turns the input into a bitmap and enters placement, and the second press calls
 * signScreenApplyToPage, which renders or copies the bitmap, writes it off the main thread and
 * pops back. Bitmaps shown on screen are recycled through DisposableEffects when their keys change
 * or they leave composition, and the saving flag locks the controls while a write runs.
 */
package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitChoice
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.util.PageAppearance
import io.quavomex.app.util.Signatures
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each recomposition shows one of three stages: cropping when cropping is set and a bitmap is
 * selected, placement when placement is set and a bitmap is selected, and the editor otherwise.
 * The page picker and trailing note appear under every stage.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SignScreen(nav: NavController, docId: Long) {
    val context = LocalContext.current
    val repo = remember { LibraryRepo(context) }
    val scope = rememberCoroutineScope()
    // Kept as a State so helpers read the latest list at click time. The initial empty list means
    // the page picker is empty and applying does nothing until the flow first emits.
    val pagesState = repo.pages(docId).collectAsState(initial = emptyList())
    val pages by pagesState
    // Finished strokes live in an immutable list that is replaced on each drag end, so the Canvas
    // sees a new value and redraws.
    val strokesState = remember { mutableStateOf<List<Path>>(emptyList()) }
    var strokes by strokesState
    // The stroke being dragged right now; it is null between drags and joins strokes only on drag
    // end.
    var current by remember { mutableStateOf<Path?>(null) }
    // Starts at 1x1 so renderSignature never divides by zero before onSizeChanged reports the
    // pad's real pixel size.
    val boxSizeState = remember { mutableStateOf(IntSize(1, 1)) }
    var boxSize by boxSizeState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val targetPageState = remember { mutableStateOf(0) }
    var targetPage by targetPageState
    // Compared only against the literal "draw"; renderSignature treats any other value, including
    // "type", as typed text.
    val modeState = remember { mutableStateOf("draw") } // draw | type
    var mode by modeState
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    val croppingState = remember { mutableStateOf(false) }
    var cropping by croppingState
    // Crop edges are fractions of the selected bitmap's width and height; the defaults 0, 0, 1, 1
    // cover the whole image.
    val cropLeftState = remember { mutableStateOf(0f) }
    var cropLeft by cropLeftState
    val cropTopState = remember { mutableStateOf(0f) }
    var cropTop by cropTopState
    val cropRightState = remember { mutableStateOf(1f) }
    var cropRight by cropRightState
    val cropBottomState = remember { mutableStateOf(1f) }
    var cropBottom by cropBottomState
    val placementState = remember { mutableStateOf(false) }
    var placement by placementState
    val selectedState = remember { mutableStateOf<Bitmap?>(null) }
    var selected by selectedState
    // Position fractions start at 0.9 within the sliders' default 0..1 range, and scale starts at
    // 0.35 inside its 0.1..0.8 slider range; all three are passed unchanged to Signatures.place.
    val posXState = remember { mutableStateOf(0.9f) }
    var posX by posXState
    val posYState = remember { mutableStateOf(0.9f) }
    var posY by posYState
    val scaleState = remember { mutableStateOf(0.35f) }
    var scale by scaleState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Created under the app's private files directory on first composition; the result of mkdirs
    // is not checked.
    val sigDir = remember { File(context.filesDir, "signatures").apply { mkdirs() } }
    // Read once per composition of this screen; listFiles returns null when the directory cannot
    // be listed, which gives an empty list. Only files with a png extension are kept.
    val savedState = remember { mutableStateOf(sigDir.listFiles()?.filter { it.extension == "png" } ?: emptyList()) }
    var saved by savedState
    // Recycle the bitmap that was selected when it gets replaced.
    DisposableEffect(selected) {
        // Keyed on the bitmap instance, so assigning the same instance again does not restart the
        // effect.
        PreviousBitmapDisposable(selected)
    }
    // GetContent hands back null when the picker is dismissed, and then nothing changes.
    val importSignature = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Clears the previous message first; the import helper receives the error holder and
            // reports its own outcome through it.
            error = null
            // Decoded at most 1600 px on its longer side and trimmed like a drawn signature.
            scope.launch { importSignature(context, uri, selectedState, placementState, errorState) }
        }
    }

    // Draws the strokes or typed text into a trimmed bitmap, unless a signature is already selected.
    fun renderSignature(): Bitmap = renderSignature(selected, boxSize, mode, strokes, typed)

    // Passes the holders rather than their values so the helper sees the state at click time and
    // can set saving and error.
    fun applyToPage() = signScreenApplyToPage(
        context, scope, pagesState, targetPageState, savingState, posXState, posYState, scaleState,
        selectedState, boxSizeState, modeState, strokesState, typedState, errorState, nav, repo,
    )

    // The subtitle is omitted when the system font scale exceeds 1.2.
    Scaffold(topBar = {
        val subtitle = if (LocalDensity.current.fontScale > 1.2f) null
        else uiLabel("Create a signature and add it to your document.")
        KitMobileHeader(
            { Text(stringResource(R.string.ui_f5750b5f7f)) },
            {
                // Leaves without saving; strokes, typed text and any selection are dropped with
                // the screen.
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.ui_890db773af))
                }
            },
            subtitle,
        ) {
            // Disabled while a write is running or a crop is open. With no selection, no strokes
            // and blank text it only shows a message.
            KitSecondaryButton(
                onClick = {
                    if (placement) applyToPage()
                    else if (selected != null || strokes.isNotEmpty() || typed.isNotBlank()) {
                        // For an imported or saved signature renderSignature returns the same
                        // instance, so this only turns placement on. If rendering throws,
                        // placement stays off and the message is shown.
                        try { selected = renderSignature(); placement = true; error = null }
                        catch (e: Exception) { error = UiLabels.failure(context, e) }
                    } else error = context.resources.getString(R.string.ui_480d8c9eff)
                },
                enabled = !saving && !cropping,
            ) {
                // The label follows the stage: one text during placement, the next label before
                // it.
                Text(if (placement) stringResource(R.string.ui_b573ea8e83) else stringResource(R.string.art_next))
            }
        }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Holds failures and one success message alike. The exact English text "Signature
            // saved for reuse." is matched to colour it as primary, so rewording that message
            // elsewhere would show it in the error colour.
            error?.let {
                Text(
                    uiLabel(it),
                    color = if (it == "Signature saved for reuse.") MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // Cropping wins over placement when both flags are set.
            if (cropping && selected != null) {
                val bitmap = selected!!
                // Recomputed whenever any edge moves. The disposal check below allows for crop
                // returning the source instance itself.
                val cropped = remember(
                    bitmap,
                    cropLeft,
                    cropTop,
                    cropRight,
                    cropBottom,
                ) { Signatures.crop(bitmap, cropLeft, cropTop, cropRight, cropBottom) }
                // When an edge moves, the old preview is recycled after the new one exists; the
                // selected bitmap itself is never recycled here.
                DisposableEffect(cropped, bitmap) {
                    onDispose { if (cropped != bitmap) cropped.recycle() }
                }
                Image(
                    bitmap = cropped.asImageBitmap(),
                    contentDescription = uiLabel("Signature crop preview"),
                    modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White),
                    contentScale = ContentScale.Fit,
                )
                Text(uiLabel("Left"))
                // Each pair of ranges keeps at least a 0.01 gap between opposite edges. For
                // example, with right at 0.6 left can go to 0.59, and with left at 0.3 right
                // starts at 0.31. The coercions keep a range non-empty when the other edge sits at
                // its limit.
                Slider(
                    cropLeft,
                    { cropLeft = it },
                    valueRange = 0f..(cropRight - 0.01f).coerceAtLeast(0.01f),
                )
                Text(uiLabel("Top"))
                Slider(
                    cropTop,
                    { cropTop = it },
                    valueRange = 0f..(cropBottom - 0.01f).coerceAtLeast(0.01f),
                )
                Text(uiLabel("Right"))
                Slider(
                    cropRight,
                    { cropRight = it },
                    valueRange = (cropLeft + 0.01f).coerceAtMost(0.99f)..1f,
                )
                Text(uiLabel("Bottom"))
                Slider(
                    cropBottom,
                    { cropBottom = it },
                    valueRange = (cropTop + 0.01f).coerceAtMost(0.99f)..1f,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Copies the preview because leaving this branch recycles cropped. The copy
                    // becomes the new selection and the effect on selected handles the old bitmap.
                    KitSecondaryButton({ selected = cropped.copy(Bitmap.Config.ARGB_8888, false); cropping = false }) { Text(stringResource(R.string.ui_3bd9d8eb10)) }
                    // Keeps the current selection and leaves the crop fractions at their last
                    // values.
                    KitSecondaryButton({ cropping = false }) { Text(stringResource(R.string.ui_a6c5f37adc)) }
                }
            } else if (placement && selected != null) {
                Text(
                    stringResource(R.string.signature_apply_warning),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Null when targetPage is out of range, for example while pages is still empty;
                // then no preview is drawn.
                val page = pages.getOrNull(targetPage)
                // Read failures become null, which hides the preview instead of setting an error.
                val pageBitmap = remember(page, targetPage) {
                    page?.let {
                        try {
                            PageAppearance.read(context, it, 1600)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                // Recycled when the page changes or placement ends.
                DisposableEffect(pageBitmap) { onDispose { pageBitmap?.recycle() } }
                // Rebuilt on every slider or drag change; selected is non-null here because of the
                // enclosing condition.
                val preview = remember(selected, pageBitmap, posX, posY, scale) {
                    pageBitmap?.let {
                        Signatures.place(it, selected!!, posX, posY, scale)
                    }
                }
                // Each superseded preview is recycled once the new one replaces it.
                DisposableEffect(preview) { onDispose { preview?.recycle() } }
                preview?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = uiLabel("Signature position preview"),
                        modifier = Modifier.fillMaxWidth().height(300.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            // Moves the signature by the drag over the free space, as place puts it.
                            .pointerInput(
                                pageBitmap,
                                remember(pageBitmap) {
                                    // The handler object is remembered per page bitmap and
                                    // receives the holders, so it reads saving and the selection
                                    // and updates position and scale live. Pointer input restarts
                                    // when the page bitmap changes.
                                    SignDragHandler(pageBitmap, savingState, selectedState, posXState, posYState, scaleState)
                                },
                            ),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text(stringResource(R.string.ui_555bcc3a50), Modifier.padding(horizontal = 16.dp))
                Text(stringResource(R.string.ui_12b3b6f373), Modifier.padding(horizontal = 16.dp))
                // Besides being disabled, each slider ignores changes while saving, so values
                // captured for the write cannot drift.
                Slider(
                    value = posX,
                    onValueChange = { if (!saving) posX = it },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    enabled = !saving,
                )
                Text(stringResource(R.string.ui_f2a31e6a04), Modifier.padding(horizontal = 16.dp))
                Slider(
                    value = posY,
                    onValueChange = { if (!saving) posY = it },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    enabled = !saving,
                )
                Text(stringResource(R.string.ui_77e0603e3b), Modifier.padding(horizontal = 16.dp))
                // Scale is limited to 0.1..0.8 here.
                Slider(
                    value = scale,
                    onValueChange = { if (!saving) scale = it },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    enabled = !saving,
                    valueRange = 0.1f..0.8f,
                )
                FlowRow(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // It is handed the MutableState holders themselves, so anything it changes
                    // shows up in this screen's branches on the next recomposition.
                    SignScreenButtonRow(
                        scope, sigDir, context, savingState, cropLeftState, cropTopState, cropRightState, cropBottomState,
                        croppingState, placementState, selectedState, savedState, errorState,
                    )
                }
            } else {
                // Opens the system picker filtered to image MIME types.
                KitSecondaryButton(
                    { importSignature.launch("image/*") },
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) { Text(LocalContext.current.resources.getString(R.string.ui_08fa8b7976)) }
                if (saved.isNotEmpty()) Text(stringResource(R.string.ui_970ff388d7), Modifier.padding(16.dp))
                // One thumbnail per saved file, decoded once per path. A null thumbnail hides only
                // the image, and the file's buttons still render.
                saved.forEach { file ->
                    val thumbnail = remember(file.path) { ImageDecode.preview(context, file.path, 200) }
                    // Recycled when the file leaves the list or the editor stage is left.
                    DisposableEffect(thumbnail) { onDispose { thumbnail?.recycle() } }
                    thumbnail?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth().height(56.dp)
                                .background(Color.White),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Decoded at most 1600 px on its longer side; an unreadable file ends placement.
                        SignScreenSavedItem(context, file, sigDir, selectedState, placementState, savedState)
                    }
                }
                FlowRow(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching modes keeps both the strokes and the typed text; rendering uses
                    // only the active mode's input.
                    KitSecondaryButton({ mode = "draw" }) { Text(LocalContext.current.resources.getString(R.string.ui_7ed44b7cf2)) }
                    KitSecondaryButton({ mode = "type" }) { Text(LocalContext.current.resources.getString(R.string.ui_380f63fd16)) }
                }
                if (mode == "draw") {
                    // onSizeChanged comes after padding, so boxSize is the inner drawing area in
                    // pixels, the same space the pointer coordinates and strokes use.
                    Box(Modifier.fillMaxWidth().height(220.dp).padding(16.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .testTag("signature-drawing-pad")
                        .onSizeChanged { boxSize = it }
                        .pointerInput(Unit) {
                            // Each drag event builds a new Path holding the old one plus a
                            // segment, so current changes identity and the Canvas redraws; editing
                            // the same Path in place would not trigger recomposition.
                            detectDragGestures(
                                onDragStart = { o -> current = Path().apply { moveTo(o.x, o.y) } },
                                onDrag = { change, _ ->
                                    change.consume()
                                    current?.let { path ->
                                        current = Path().apply {
                                            addPath(path)
                                            lineTo(change.position.x, change.position.y)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    current?.let { strokes = strokes + it }
                                    current = null
                                },
                            )
                        }) {
                        // Draws the finished strokes and the live one in the same colour (16, 60,
                        // 40) and 7 px round stroke that renderSignature uses.
                        Canvas(Modifier.fillMaxSize()) {
                            (strokes + listOfNotNull(current)).forEach { p ->
                                drawPath(p, Color(0xFF103C28), style = Stroke(width = 7f, cap = StrokeCap.Round))
                            }
                        }
                    }
                    Row(Modifier.padding(horizontal = 16.dp)) {
                        // Clears both finished strokes and any stroke in progress.
                        KitSecondaryButton({
                            strokes = emptyList(); current = null
                        }) { Text(stringResource(R.string.ui_b26faa71ee)) }
                    }
                } else {
                    // Single line; text that is only whitespace counts as empty for the header
                    // button.
                    KitInput(
                        typed,
                        { typed = it },
                        Modifier.fillMaxWidth().padding(16.dp),
                        { Text(stringResource(R.string.ui_5c1a4ce6b4)) },
                        singleLine = true,
                    )
                }
            }
            Text(
                stringResource(R.string.ui_896998a914),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.labelLarge,
            )
            Row(
                Modifier.padding(16.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One choice per page, labelled with the 1-based index, all disabled while saving.
                pages.forEachIndexed { i, _ ->
                    KitChoice(
                        selected = i == targetPage,
                        onClick = { if (!saving) targetPage = i },
                        enabled = !saving,
                    ) {
                        Text(LocalContext.current.resources.getString(R.string.ui_87fa1d9501, i + 1))
                    }
                }
            }
            Text(
                stringResource(R.string.ui_a189e174fc),
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Draws the strokes or typed text into a trimmed bitmap, unless a signature is already selected.
internal fun renderSignature(selected: Bitmap?, boxSize: IntSize, mode: String, strokes: List<Path>, typed: String): Bitmap {
    // Returns the selected bitmap itself, not a copy. Assigning it back to `selected` keeps
    // the same instance, so the screen's effect does not recycle it.
    selected?.let { return it }
    // Fixed 800x320 output. Strokes are stretched per axis from pad size to this size, so a
    // 1000x500 pad gives scaleX 0.8 and scaleY 0.64.
    val w = 800
    val h = 320
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    // A new ARGB_8888 bitmap is already fully transparent, so only ink pixels end up opaque.
    canvas.drawColor(android.graphics.Color.TRANSPARENT)
    val paint = Paint().apply {
        color = android.graphics.Color.rgb(16, 60, 40)
        strokeWidth = 7f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    val scaleX = w.toFloat() / boxSize.width
    val scaleY = h.toFloat() / boxSize.height
    if (mode == "draw") {
        strokes.forEach { p ->
            val m = Matrix()
            m.setScale(scaleX, scaleY)
            val androidPath = android.graphics.Path()
            // Writes into a separate android path so the strokes in state stay in pad coordinates.
            // The 7 px stroke width is applied after scaling and is not stretched.
            p.asAndroidPath().transform(m, androidPath)
            canvas.drawPath(androidPath, paint)
        }
    }
    // Any mode other than "draw" renders text, and blank text leaves the bitmap empty.
    if (mode != "draw" && typed.isNotBlank()) {
        val tp = Paint().apply {
            color = android.graphics.Color.rgb(16, 60, 40)
            textSize = 96f
            isAntiAlias = true
            typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        }
        // The text budget is 720 px, which leaves a 40 px margin on each side; a 1440 px measure
        // halves the size to 48. The baseline sits at y = 190.
        val measured = tp.measureText(typed)
        if (measured > w - 80f) {
            tp.textSize = tp.textSize * ((w - 80f) / measured)
        }
        canvas.drawText(typed, 40f, h / 2f + 30f, tp)
    }
    // Recycles the raw bitmap only when trim returns a different one; on failure it is recycled
    // and the error rethrown for the caller's message.
    return try {
        Signatures.trim(bmp).also { if (it != bmp) bmp.recycle() }
    } catch (e: Exception) {
        bmp.recycle()
        throw e
    }
}

/** Applies the selected or rendered signature to the target page, then leaves the screen. */
internal fun signScreenApplyToPage(
    context: Context,
    scope: CoroutineScope,
    pages: State<List<PageEntity>>,
    targetPage: MutableState<Int>,
    saving: MutableState<Boolean>,
    posX: MutableState<Float>,
    posY: MutableState<Float>,
    scale: MutableState<Float>,
    selected: MutableState<Bitmap?>,
    boxSize: MutableState<IntSize>,
    mode: MutableState<String>,
    strokes: MutableState<List<Path>>,
    typed: MutableState<String>,
    error: MutableState<String?>,
    nav: NavController,
    repo: LibraryRepo,
) {
    // Returns quietly when there is no page at the target index; the saving check blocks a second
    // submit during a write.
    val p = pages.value.getOrNull(targetPage.value) ?: return
    if (saving.value) return
    // Captures the position and scale at click time so later changes cannot affect the write.
    val selectedX = posX.value
    val selectedY = posY.value
    val selectedScale = scale.value
    val signature = try {
        // Copies because renderSignature can return the screen's selected bitmap itself; the
        // coroutine recycles only its own copy.
        renderSignature(selected.value, boxSize.value, mode.value, strokes.value, typed.value).copy(Bitmap.Config.ARGB_8888, false)
    } catch (e: Exception) {
        error.value = UiLabels.failure(context, e)
        return
    }
    // Set before launching so every control is disabled from this frame on.
    saving.value = true
    error.value = null
    // UNDISPATCHED runs the body at once up to its first suspension, the switch to the IO
    // dispatcher.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            try {
                // A failed write throws. The result only tells whether the replaced image file
                // could be deleted after the page moved to the new one.
                withContext(Dispatchers.IO) {
                    applySignatureToPage(context, p, signature, selectedX, selectedY, selectedScale, repo)
                }
            } finally {
                // Recycled whether the write succeeds or throws, once the IO block has finished
                // with it.
                signature.recycle()
            }
            // Leaves the screen only after a successful write.
            nav.popBackStack()
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not shown as a failure, and the finally block
            // still clears saving.
            if (e is CancellationException) throw e
            error.value = UiLabels.format(context, "Signature failed: %1\$s", UiLabels.failure(context, e))
        } finally {
            saving.value = false
        }
    }
}
