/*
 * Compose screen for manual backup export, restore from a chosen ZIP, and automatic folder backup
 * settings. Export runs in two stages: prepareBackup receives the createBackup launcher and
 * records its file's path in preparedBackupPath, and the document picker's result either passes
 * that file to saveBackup or deletes it. Restore runs from pickBackup to restoreUri, then a
 * confirmation dialog, then RestoreBackup. Automatic backup settings are read from the
 * settingsStore preferences flow and written through persistBackupTree, setBackupEnabled and
 * setWifiOnly. The busy flag and preparedBackupPath together gate the buttons and switches, so a
 * new operation cannot start while one is running or a prepared file awaits its destination.
 */
package io.quavomex.app.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.emptyPreferences
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.util.KEY_BACKUP_ENABLED
import io.quavomex.app.util.KEY_BACKUP_STATUS
import io.quavomex.app.util.KEY_BACKUP_TREE
import io.quavomex.app.util.KEY_BACKUP_WIFI
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Backup/restore. Export/import is user-initiated through the system file picker.
 *  Automatic backup writes to a user-chosen folder; its switch stays disabled until a folder is selected. */
@Composable
fun BackupScreen(nav: NavController) {
    val ctx = LocalContext.current
    // Remembered so the repository is built once while the screen stays in composition, not on
    // every recomposition.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()
    val settings = ctx.settingsStore
    // Until the first emission the state is emptyPreferences, so the folder reads as unset,
    // folder-dependent controls stay disabled, the daily switch shows off and the network switch
    // shows on.
    val prefs by settings.data.collectAsState(emptyPreferences())
    // A cancelled folder picker returns null, and nothing is stored.
    val pickTree = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> if (uri != null) scope.launch { persistBackupTree(ctx, uri) } }

    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Saveable state survives configuration changes, so a pending restore confirmation or a
    // prepared file is not lost on rotation; the file is kept as a path string.
    var restoreUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var preparedBackupPath by rememberSaveable { mutableStateOf<String?>(null) }

    val createBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        val prepared = preparedBackupPath?.let(::File)
        // If the save picker was cancelled, or no prepared file is known, the temporary file is
        // deleted and the path cleared, which re-enables every gated control.
        if (uri == null || prepared == null) {
            prepared?.delete()
            preparedBackupPath = null
        } else {
            busy = true
            // An undispatched start runs saveBackup inside this callback up to its first
            // suspension, right after busy is set.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // The lambdas let saveBackup update the status text, clear the prepared path and
                // reset busy, while the state itself stays owned by this screen.
                saveBackup(ctx, prepared, uri, { status = it }, { preparedBackupPath = it }, { busy = it })
            }
        }
    }
    val pickBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> restoreUri = uri }

    Scaffold(topBar = { KitMobileHeader(title = { headerTitle() }, navigationIcon = { headerNavIcon(nav) }) }) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.ui_6f5abfc42b),
            )
            Text(
                stringResource(R.string.ui_060b9b4725),
            )
            KitButton(
                onClick = { if (!busy && preparedBackupPath == null) {
                    busy = true
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        prepareBackup(
                            ctx, repo, createBackup,
                            { preparedBackupPath = it }, { status = it }, { busy = it },
                        )
                    }
                } },
                enabled = !busy && preparedBackupPath == null,
                modifier = Modifier.fillMaxWidth(),
            ) { backupNowLabel() }
            KitSecondaryButton(
                onClick = { pickBackup.launch(arrayOf("application/zip", "application/octet-stream")) },
                enabled = !busy && preparedBackupPath == null,
                modifier = Modifier.fillMaxWidth(),
            ) { openBackupLabel() }
            HorizontalDivider()

            KitSection(
                uiLabel("Automatic backup"),
                uiLabel("Optional daily copies to a folder you select. Android decides the exact run time, based on power and connectivity."),
            )
            Text(uiLabel("This is one-way backup, not a two-way library sync. Each run creates a new ZIP and never removes your older backups. Check storage in your chosen provider and delete old backups when needed. Provider quotas and fees are separate from Quavomex."))
            KitSecondaryButton(
                onClick = { pickTree.launch(null) },
                enabled = !busy && preparedBackupPath == null,
                modifier = Modifier.fillMaxWidth(),
            ) { chooseFolderLabel(prefs) }
            // Any stored value counts as a selected folder; only a missing key shows the unset
            // text.
            Text(uiLabel(if (prefs[KEY_BACKUP_TREE] == null) "No folder selected" else "Folder permission saved. Only backup files are created there."))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(uiLabel("Daily automatic backup"), modifier = Modifier.weight(1f))
                Switch(
                    checked = prefs[KEY_BACKUP_ENABLED] == "yes",
                    onCheckedChange = { on -> scope.launch { setBackupEnabled(ctx, on, prefs) } },
                    enabled = !busy && preparedBackupPath == null && prefs[KEY_BACKUP_TREE] != null,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(uiLabel("Unmetered network only"), modifier = Modifier.weight(1f))
                Switch(
                    checked = prefs[KEY_BACKUP_WIFI] != "no",
                    onCheckedChange = { wifi -> scope.launch { setWifiOnly(ctx, wifi, prefs) } },
                    enabled = !busy && preparedBackupPath == null,
                )
            }
            KitSecondaryButton(
                onClick = {
                    if (!busy && preparedBackupPath == null) {
                        // The folder is read from the current snapshot at tap time; if it is null
                        // the tap does nothing and busy stays false.
                        val tree = prefs[KEY_BACKUP_TREE]
                        if (tree != null) {
                            busy = true
                            // The folder backup receives only the stored tree string and the busy
                            // setter, so it does not write the in-memory status line below.
                            scope.launch(start = CoroutineStart.UNDISPATCHED) { SaveBackupAction(ctx, tree) { busy = it }.invoke(this) }
                        }
                    }
                },
                enabled = !busy && preparedBackupPath == null && prefs[KEY_BACKUP_TREE] != null,
                modifier = Modifier.fillMaxWidth(),
            ) { backupToFolderLabel() }
            // The persisted backup status is rendered through OperationStatus.render, separately
            // from the transient status text shown under the progress bar.
            prefs[KEY_BACKUP_STATUS]?.let { Text(OperationStatus.render(ctx, it)) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.isNotEmpty()) Text(uiLabel(status))
        }
    }
    // The dialog is shown whenever a restore target is pending; a cancelled open picker sets
    // restoreUri to null, so no dialog appears.
    restoreUri?.let { pending ->
        KitDialog(
            onDismiss = { restoreUri = null },
            confirm = { KitButton(onClick = {
                if (!busy && preparedBackupPath == null) {
                    // Clearing restoreUri closes the dialog, while the captured pending Uri is
                    // still passed to RestoreBackup.
                    restoreUri = null
                    busy = true
                    scope.launch(start = CoroutineStart.UNDISPATCHED) { RestoreBackup(ctx, repo, pending, { busy = it }, { status = it }).invoke(this) }
                }
            }) { restoreLabel() } },
            dismiss = { KitSecondaryButton(onClick = { restoreUri = null }) { cancelLabel() } },
            title = { restoreDialogTitle() },
            text = { restoreDialogText() },
        )
    }
}
