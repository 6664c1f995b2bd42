/*
 * Draws the library header's action buttons into the caller's FlowRow and writes the user's
 * choices back into state that the caller owns. The search button moves `query` from null to an
 * empty string, and the sort menu writes the chosen `SortMode` into `sort`. The import button
 * opens a menu whose items start the gallery or PDF pickers. Picked files come back through the
 * caller's launcher callbacks, not here.
 */
package io.quavomex.app.ui.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.uiLabel

@Composable
internal fun FlowRowScope.LibraryScreenHeaderContent(
    nav: NavController,
    query: MutableState<String?>,
    sort: MutableState<SortMode>,
    importMenuOpen: MutableState<Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Only shown while there is no query yet; starts one with an empty string.
    if (query.value == null) IconButton(onClick = {
        query.value = ""
    }) {
        Icon(Icons.Default.Search, contentDescription = uiLabel("Search"))
    }
    // The open flag for the sort menu is kept local and remembered, unlike `importMenuOpen`, which
    // the caller holds and can change as well.
    var sortOpen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { sortOpen = true }) {
            Icon(Icons.Default.Sort, contentDescription = uiLabel("Sort"))
        }
        DropdownMenu(
            expanded = sortOpen,
            onDismissRequest = { sortOpen = false },
        ) {
            // Adds one item for each `SortMode` entry, in declaration order. Only the item equal
            // to the current `sort.value` gets a leading icon, which marks the active mode.
            // Choosing an item updates `sort` and closes the menu.
            SortMode.entries.forEach { mode ->
                DropdownMenuItem(
                    text = { Text(uiLabel(mode.label)) },
                    onClick = {
                        sort.value = mode
                        sortOpen = false
                    },
                    leadingIcon = { if (sort.value == mode) Icon(Icons.Default.Sort, contentDescription = null) },
                )
            }
        }
    }
    // Navigates by the route string "settings", so that route must be registered in the nav graph
    // or the call throws.
    IconButton(onClick = { nav.navigate("settings") }) {
        Icon(Icons.Default.Settings, contentDescription = uiLabel("Settings"))
    }
    Box {
        KitSecondaryButton(onClick = { importMenuOpen.value = true }) {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
            Text("Import")
        }
        DropdownMenu(expanded = importMenuOpen.value, onDismissRequest = { importMenuOpen.value = false }) {
            DropdownMenuItem(text = { Text("Add from gallery") }, onClick = {
                importMenuOpen.value = false
                galleryLauncher.launch("image/*")
            })
            DropdownMenuItem(text = { Text("Add PDF") }, onClick = {
                importMenuOpen.value = false
                pdfLauncher.launch("application/pdf")
            })
        }
    }
}
