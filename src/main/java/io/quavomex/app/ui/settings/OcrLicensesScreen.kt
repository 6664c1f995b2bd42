/*
 * Shows the open-source licenses for the optional OCR feature and displays one chosen license text
 * in place of the list. A single saveable `selected` name drives the whole screen. When it is
 * null, the screen shows the intro text and one button per name. When it is set, the screen loads
 * `licenses/<name>.txt` from the app assets and shows it as selectable text. Both the system back
 * gesture and the header's Back button clear the selection before leaving the screen.
 */
package io.quavomex.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import kotlin.text.Charsets

@Composable
fun OcrLicensesScreen(nav: NavController) {
    val context = LocalContext.current
    // rememberSaveable keeps the open license across configuration changes and saved-state
    // restoration.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }

    // A selected license is shown inline on this screen; back closes it first.
    BackHandler(enabled = selected != null) { selected = null }
    val listScroll = rememberScrollState()
    // The list and the detail view share one scroll state, so without this reset a license would
    // open at the list's old scroll offset.
    LaunchedEffect(selected) { listScroll.scrollTo(0) }

    // Each name is used directly in the asset path, so it must match a file name under licenses/
    // without the .txt suffix.
    val names = listOf(
        "Tesseract4Android",
        "Tesseract",
        "tessdata_fast",
        "tesstrain-ckb",
        "Leptonica",
        "libpng",
        "libjpeg",
    )
    // Keyed on selected, so the file is read once per selection rather than on every
    // recomposition; a null selection gives a null detail.
    val detail = remember(selected) {
        selected?.let { name ->
            context.assets.open("licenses/$name.txt").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }

    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(uiLabel("Open-source licenses")) },
                {
                    // Matches the BackHandler order: the first press closes an open license, and
                    // only a press with nothing selected pops the screen.
                    TextButton(onClick = { if (selected != null) selected = null else nav.popBackStack() }) {
                        Text(uiLabel("Back"))
                    }
                },
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxSize()
                .verticalScroll(listScroll),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (detail != null) {
                // detail is non-null only when selected is set, so the non-null assertion holds
                // here.
                Text(selected!!, style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    Text(detail)
                }
            } else {
                Text(uiLabel("Optional OCR: Tesseract4Android 4.9.0, Tesseract 5.5.1, Leptonica 1.85.0, libpng 1.6.48 and libjpeg 9f. Downloadable tessdata_fast models are Apache-2.0. License and copyright notices follow."))
                Text(uiLabel("Experimental Central Kurdish/Sorani model: Shreeshrii/tesstrain-ckb, Apache-2.0. Source and quality caveats are shown before download."))
                // Tapping a button sets selected, which loads that file and resets the scroll to
                // the top.
                names.forEach { name ->
                    KitSecondaryButton(
                        { selected = name },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("$name.txt") }
                }
            }
        }
    }
}
