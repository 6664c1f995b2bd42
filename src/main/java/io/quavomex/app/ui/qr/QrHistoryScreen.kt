/*
 * Shows the saved QR and barcode scans from the repository as a live list, or an empty state when
 * there are none. The scan flow is collected into Compose state, so the list redraws whenever the
 * repository emits. A single pendingDelete holder is passed to every row and drives the
 * confirmation dialog below the Scaffold. Confirming deletes the scan in a coroutine and only then
 * clears the holder.
 */
package io.quavomex.app.ui.qr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitEmptyState
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.uiLabel
import kotlinx.coroutines.launch

@Composable
fun QrHistoryScreen(nav: NavController) {
    val ctx = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()
    // Starts as an empty list until the flow's first emission, so the empty state can appear
    // briefly before the data loads.
    val items by repo.qrScans().collectAsState(initial = emptyList())
    // Null means no dialog is shown; a non-null value is the scan awaiting confirmation.
    val pendingDelete = remember { mutableStateOf<QrEntity?>(null) }
    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(uiLabel("Scan history")) },
                { qrHistoryNavigationIcon(nav) },
            )
        },
    ) { pad ->
        if (items.isEmpty()) {
            Box(
                Modifier
                    .padding(pad)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The action only pops the back stack, returning to whichever destination opened
                // this screen.
                KitEmptyState(
                    title = uiLabel("No scans yet"),
                    message = uiLabel("QR codes and barcodes you scan will appear here."),
                    icon = R.drawable.kit_scan_alt_maximize_2,
                    actionLabel = uiLabel("Scan a code"),
                    onAction = { nav.popBackStack() },
                )
            }
        } else {
            LazyColumn(
                Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by id keeps each row's state tied to its scan when others are
                // inserted or removed, so ids must be unique.
                items(items, key = { it.id }) { qr ->
                    qrHistoryItem(qr, ctx, nav, pendingDelete)
                }
            }
        }
    }

    // Confirmation dialog for delete, shown only while the scan is still in the list.
    pendingDelete.value?.takeIf { selected -> items.any { it.id == selected.id } }?.let { target ->
        KitDialog(
            onDismiss = { pendingDelete.value = null },
            confirm = {
                KitButton(
                    onClick = { scope.launch { repo.deleteQrScan(target); pendingDelete.value = null } },
                ) {
                    // If deleteQrScan throws, the holder is not cleared and the dialog stays open.
                    Text(uiLabel("Delete"))
                }
            },
            dismiss = {
                KitSecondaryButton(onClick = { pendingDelete.value = null }) {
                    // Cancel, like dismissing outside the dialog, only clears the holder and
                    // deletes nothing.
                    Text(uiLabel("Cancel"))
                }
            },
            title = { Text(uiLabel("Delete scan?")) },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.ui_16c9a443b6))
                // Long scan contents are cut to four lines with an ellipsis so the dialog keeps a
                // bounded height.
                Text(target.value, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
