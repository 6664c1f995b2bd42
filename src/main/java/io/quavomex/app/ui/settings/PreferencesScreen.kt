/*
 * Shows the settings as one scrolling list with a section per item, starting at the requested
 * section. The screen collects the whole settings store as state, plus three values through their
 * own collector flows. Every control writes to the store at once through save, each write a
 * separate launched edit. Free-text fields keep what is being typed in local saveable state, and
 * only write values that parse and lie in range.
 */
package io.quavomex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import io.quavomex.app.R
import io.quavomex.app.pdf.Filters
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.scan.ScanTool
import io.quavomex.app.ui.kit.KitChoice
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.ui.kit.KitSlider
import io.quavomex.app.util.CaptureSession
import io.quavomex.app.util.Naming
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** The sections in their order on the screen; "general" (or any other name) opens at the top. */
private val SECTIONS = listOf("scan", "pdf", "display", "privacy")

/**
 * The preferences, one section after another: scan defaults, PDF document properties, display and
 * privacy. Each control writes its key in the form that the key's readers parse: "yes"/"no"
 * switches, filter names, quality and paper labels, numbers as text.
 */
@Composable
fun PreferencesScreen(initialSection: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = context.settingsStore
    val scope = rememberCoroutineScope()
    // emptyPreferences stands in until the store's first emission, so every control briefly shows
    // its default.
    val prefs by store.data.collectAsState(initial = emptyPreferences())
    // remember keeps the same flow across recompositions, so collectAsState keeps one collection
    // instead of restarting it. The initial values show until the collectors first emit.
    val storedTemplate by remember(store) { flow { store.data.collect(NameTemplateCollector(this)) } }.collectAsState(initial = "")
    val startCamera by remember(store) { flow { store.data.collect(StartCameraCollector(this)) } }.collectAsState(initial = "no")
    val quality by remember(store) { flow { store.data.collect(QualityCollector(this)) } }.collectAsState(initial = "High")
    // Text being typed stays here, so a half-typed number is not replaced by the stored one.
    var template by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means the field is not being edited, and it shows the stored value. Each field is set
    // on the first keystroke and survives recreation through rememberSaveable.
    var batchLimit by rememberSaveable { mutableStateOf<String?>(null) }
    var width by rememberSaveable { mutableStateOf<String?>(null) }
    var height by rememberSaveable { mutableStateOf<String?>(null) }
    // Writes one key in the screen's scope. A control's change starts its own edit, so typing
    // writes once per keystroke.
    fun save(key: Preferences.Key<String>, value: String) { scope.launch { store.edit { it[key] = value } } }
    fun yesNo(on: Boolean) = if (on) "yes" else "no"
    val qualities = PdfTool.Quality.entries.map { it.label }
    // indexOf gives -1 for a name not in SECTIONS, and coerceAtLeast turns that into 0, the top.
    // "pdf" gives 1, because each section is exactly one item, in list order.
    val list = rememberLazyListState(initialFirstVisibleItemIndex = SECTIONS.indexOf(initialSection).coerceAtLeast(0))

    // The header's Back button only calls onBack. Leaving the screen is up to the caller.
    Scaffold(
        topBar = { KitMobileHeader({ Text(uiLabel("Preferences")) }, { TextButton(onClick = onBack) { Text(uiLabel("Back")) } }) },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            list,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // The item keys match the names in SECTIONS. The initial index relies on this order.
            item("scan") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    KitSection(uiLabel("Scan preferences"), uiLabel("Choose how new scans are named and captured."))
                    // The typed template wins while it is set; otherwise the collected one shows.
                    val name = template ?: storedTemplate
                    // Every keystroke is saved as typed, with no check, and the preview below
                    // follows it.
                    KitInput(name, { template = it; save(KEY_NAME_TEMPLATE, it) }, Modifier.fillMaxWidth(), singleLine = true)
                    Text("${stringResource(R.string.name_preview)}: ${Naming.applyTemplate(name)}")
                    // The stored value is the ScanTool mode, shown as "Single" or "Batch". When
                    // unset, batch is selected.
                    Choices("Scan", listOf(ScanTool.MODE_SINGLE, ScanTool.MODE_BATCH), prefs[KEY_DEFAULT_MODE] ?: ScanTool.MODE_BATCH, listOf("Single", "Batch")) { save(KEY_DEFAULT_MODE, it) }
                    // Only "yes" turns this on, so an unset key reads as off, matching the
                    // collector's initial "no".
                    SwitchRow("Open camera on launch", startCamera == "yes") { save(KEY_START_CAMERA, yesNo(it)) }
                    // Unlike most switches here, this one is on unless the key is exactly "no".
                    SwitchRow("Allow scanner gallery import", prefs[KEY_GALLERY] != "no") { save(KEY_GALLERY, yesNo(it)) }
                    Text(uiLabel("Single-page scans"), style = MaterialTheme.typography.titleMedium)
                    // Unset filters show as "original". A stored name not in Filters.ALL leaves no
                    // choice selected.
                    Choices("Default single-page enhancement", Filters.ALL, prefs[KEY_SINGLE_FILTER] ?: "original") { save(KEY_SINGLE_FILTER, it) }
                    Text(uiLabel("Batch scans"), style = MaterialTheme.typography.titleMedium)
                    Choices("Default batch enhancement", Filters.ALL, prefs[KEY_BATCH_FILTER] ?: "original") { save(KEY_BATCH_FILTER, it) }
                    // When not editing, the field shows CaptureSession.limit of the stored text.
                    // Only whole numbers are saved, clamped to 2..1000. Typing "5000" saves "1000"
                    // while the field still shows "5000". Typing "abc" or clearing the field saves
                    // nothing.
                    KitInput(
                        batchLimit ?: CaptureSession.limit(prefs[KEY_BATCH_LIMIT]).toString(),
                        { text -> batchLimit = text; text.toIntOrNull()?.let { save(KEY_BATCH_LIMIT, it.coerceIn(2, 1000).toString()) } },
                        Modifier.fillMaxWidth(),
                        label = { Text(uiLabel("Maximum pages in one scan session")) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Scan quality has its own key, separate from export quality below, and both
                    // choose among the same PdfTool quality labels.
                    Choices("Saved image quality", qualities, prefs[KEY_SCAN_QUALITY] ?: "High") { save(KEY_SCAN_QUALITY, it) }
                    SwitchRow("Recognize Latin text after capture", prefs[KEY_AUTO_OCR] == "yes") { save(KEY_AUTO_OCR, yesNo(it)) }
                    SwitchRow("Also save captured images to Pictures/Quavomex", prefs[KEY_SAVE_ALBUM] == "yes") { save(KEY_SAVE_ALBUM, yesNo(it)) }
                    Text(uiLabel("Album copies are outside Quavomex and are not removed when you delete a document. Automatic OCR errors can be retried from the document's OCR screen."))
                    SwitchRow("In-app camera anti-shake", prefs[KEY_ANTI_SHAKE] == "yes") { save(KEY_ANTI_SHAKE, yesNo(it)) }
                    // Any stored value other than "Always", unset included, shows as "Never".
                    Choices("In-app camera crop review", listOf("Always", "Never"), if (prefs[KEY_CROP_POLICY] == "Always") "Always" else "Never") { save(KEY_CROP_POLICY, it) }
                }
            }
            item("pdf") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(uiLabel("Document properties"), style = MaterialTheme.typography.titleLarge)
                    // The size fields appear only while "Custom" is selected. Stored sizes stay
                    // when another paper is picked.
                    val paper = prefs[KEY_PAPER] ?: "A4"
                    Choices("PDF paper size", PaperSize.names, paper) { save(KEY_PAPER, it) }
                    if (paper == "Custom") {
                        // Each side falls back from typed text to stored text to A4's 210 by 297
                        // mm.
                        val w = width ?: prefs[KEY_PAPER_WIDTH] ?: "210"
                        val h = height ?: prefs[KEY_PAPER_HEIGHT] ?: "297"
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // millimetres returns the trimmed text only in 50..1000. " 300 " saves
                            // "300", while "40" or "abc" stays in the field unsaved, so the store
                            // keeps its last valid value.
                            KitInput(w, { width = it; millimetres(it)?.let { v -> save(KEY_PAPER_WIDTH, v) } }, Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                            Text("×")
                            KitInput(h, { height = it; millimetres(it)?.let { v -> save(KEY_PAPER_HEIGHT, v) } }, Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        }
                        // The hint turns to the error colour while either shown side would not be
                        // saved.
                        Text(
                            uiLabel("Enter dimensions from 50 to 1000 mm."),
                            color = if (millimetres(w) == null || millimetres(h) == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Anything other than "Landscape" shows as Portrait.
                    Choices("Orientation", listOf("Portrait", "Landscape"), if (prefs[KEY_ORIENTATION] == "Landscape") "Landscape" else "Portrait") { save(KEY_ORIENTATION, it) }
                    // Unparsable or unset text counts as 0, then the value is clamped to 0..20 and
                    // rounded. "7.6" shows 8 and "35" shows 20.
                    val margin = (prefs[KEY_MARGIN]?.toFloatOrNull() ?: 0f).coerceIn(0f, 20f).roundToInt()
                    Row { Text(uiLabel("Page margin (mm)"), Modifier.weight(1f)); Text("$margin") }
                    // Every slider move saves a whole number of millimetres. The slider then shows
                    // the stored value read back, not its own position.
                    KitSlider(margin.toFloat(), { save(KEY_MARGIN, it.roundToInt().toString()) }, 0f..20f)
                    KitSection(uiLabel("Export quality"), uiLabel("Balance smaller files with sharper detail."))
                    // quality comes from its collector, which starts at "High". A choice saves
                    // KEY_QUALITY, which the collector reads back.
                    Choices("Default export quality", qualities, quality) { save(KEY_QUALITY, it) }
                    PdfPasswordSettings()
                }
            }
            item("display") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(uiLabel("Display"), style = MaterialTheme.typography.titleLarge)
                    // These three strings are the ones AppTheme matches. Unset shows as System.
                    Choices("Appearance", listOf("System", "Light", "Dark"), prefs[KEY_THEME] ?: "System") { save(KEY_THEME, it) }
                    // Both display switches are on unless the key is exactly "no".
                    SwitchRow("Show page details", prefs[KEY_SHOW_PAGE_DETAILS] != "no") { save(KEY_SHOW_PAGE_DETAILS, yesNo(it)) }
                    SwitchRow("Show document tags", prefs[KEY_SHOW_TAGS] != "no") { save(KEY_SHOW_TAGS, yesNo(it)) }
                }
            }
            item("privacy") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(uiLabel("Privacy and storage"), style = MaterialTheme.typography.titleLarge)
                    // This section only shows text and has no control.
                    KitSection(uiLabel("On-device documents"), uiLabel("Quavomex stores document images, recognized text, signatures, tags and QR history in this app's local storage."))
                }
            }
        }
    }
}

/** A paper side typed in millimetres, when it lies in the 50 to 1000 mm that PaperSize takes. */
private fun millimetres(text: String): String? = text.trim().takeIf { it.toFloatOrNull()?.let { v -> v in 50f..1000f } == true }

/** A switch with its label; the whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row carries the toggle with the Switch role, so a tap anywhere on it calls onChange with
    // the opposite value.
    Row(
        Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(uiLabel(label), Modifier.weight(1f))
        // A null onCheckedChange leaves the switch to display state only, so one tap never toggles
        // twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A single choice among [values], each shown by its label (the value itself unless [labels] are given). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(title: String, values: List<String>, selected: String, labels: List<String> = values, onSelect: (String) -> Unit) {
    // Both the title and every label go through uiLabel. labels must have at least as many entries
    // as values.
    Text(uiLabel(title), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A choice is selected only when its value equals selected. A stored value outside values
        // leaves none selected, and a tap saves the raw value, not its label.
        values.forEachIndexed { i, value -> KitChoice(value == selected, { onSelect(value) }) { Text(uiLabel(labels[i])) } }
    }
}
