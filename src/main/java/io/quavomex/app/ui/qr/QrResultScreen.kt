/*
 * Shows one saved QR scan, looked up by id in the repository's live scan list, with actions to
 * copy, share, open it as a web link, or delete it. The scan flow is collected as Compose state,
 * so every repository emission recomposes the screen and re-runs the id lookup. Copy, share and
 * link-open outcomes all write into one shared nullable message that is shown at the bottom of the
 * column. Deletion is split in two steps: the delete button only raises a flag, and the dialog
 * shown for that flag performs the repository call and then navigates back.
 */
package io.quavomex.app.ui.qr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiDates
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import kotlinx.coroutines.launch

@Composable
fun QrResultScreen(nav: NavController, scanId: Long) {
    val context = LocalContext.current
    // The repository is built once per composition with the current context, so recompositions
    // reuse the same instance and the same flow.
    val repo = remember { LibraryRepo(context) }
    // Because the initial value is an empty list, the scan is null until the flow first emits, so
    // the fallback text below appears briefly even for a valid id.
    val scans by repo.qrScans().collectAsState(initial = emptyList())
    val scan = scans.firstOrNull { it.id == scanId }
    var confirmDelete by remember { mutableStateOf(false) }
    // Holds both the copy confirmation and the failure texts; nothing here resets it to null, so a
    // message stays until another action replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Scaffold(topBar = { KitMobileHeader(title = { Text(context.getString(R.string.ui_45f1614dd7)) }, navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, context.getString(R.string.ui_8725073ca8)) } }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (scan == null) {
                Text(stringResource(R.string.ui_0b1a20afea))
            } else {
                Text(scan.format, style = MaterialTheme.typography.titleMedium)
                SelectionContainer { Text(scan.value, style = MaterialTheme.typography.headlineMedium) }
                Text(UiDates.dateTime(context, scan.createdAt))
                HorizontalDivider()
                KitButton(onClick = {
                    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clip.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.ui_8aa1f25de6), scan.value))
                    error = "Copied"
                }, modifier = Modifier.fillMaxWidth()) { Text(context.getString(R.string.ui_4260bf6e88)) }
                KitSecondaryButton(onClick = {
                    try {
                        // The raw scanned value is sent as plain text, and the chooser asks the
                        // user to pick a target app each time.
                        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, scan.value) }
                        // startActivity throws when no app accepts the intent, and the catch turns
                        // that into an on-screen message.
                        context.startActivity(Intent.createChooser(send, UiLabels.text(context, "Share scan result")))
                    } catch (_: Exception) { error = "No sharing app is available." }
                }, modifier = Modifier.fillMaxWidth()) { Text(context.getString(R.string.ui_bb5d903fe3)) }
                // Any scanned text is parsed, so non-URL values simply yield a scheme or host that
                // fails the check below.
                val uri = Uri.parse(scan.value)
                if (uri.scheme in listOf("https", "http") && !uri.host.isNullOrEmpty()) {
                    HorizontalDivider()
                    Text(uri.host.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.ui_4c50145a47))
                    KitSecondaryButton(onClick = { try { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) { error = "No browser can open this link." } }) { Text(context.getString(R.string.ui_91c787a1b2)) }
                }
                KitSecondaryButton(onClick = { confirmDelete = true }) { Text(context.getString(R.string.ui_edcbe509fb)) }
            }
            // The stored message goes through uiLabel before display.
            error?.let { Text(uiLabel(it)) }
        }
    }
    // The dialog appears only while the flag is set and the scan is loaded. Confirming closes it, so
    // a second tap launches nothing, then launches in the remembered scope, waits for deleteQrScan,
    // and only then pops back.
    if (confirmDelete && scan != null) KitDialog({ confirmDelete = false }, { KitButton({ confirmDelete = false; scope.launch { repo.deleteQrScan(scan); nav.popBackStack() } }) { Text(context.getString(R.string.ui_edcbe509fb)) } }, { KitSecondaryButton({ confirmDelete = false }) { Text(context.getString(R.string.ui_8aa47cb4bc)) } }, { Text(context.getString(R.string.ui_edcbe509fb)) }, { Text(context.getString(R.string.ui_c24b15a03f)) })
}
