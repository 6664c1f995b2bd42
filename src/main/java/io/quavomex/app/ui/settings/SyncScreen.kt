/*
 * Renders the sync settings screen, where the user picks a shared document folder, runs a two-way
 * document exchange, sets the daily and unmetered-network options, and settles conflicts one
 * incoming revision at a time. State is shared through three remembered holders. `busy` gates
 * every action that launches work. `conflicts` holds the conflicts from the latest report.
 * `choice` holds the picked conflict and revision, and while it is non-null the
 * `SyncConflictReview` dialog is shown. Settings and status live in `settingsStore`, read through
 * `prefs`. Settling a conflict stores a status, clears the list and runs `exchange` again so a
 * fresh report refills it.
 */
package io.quavomex.app.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.navigation.NavController
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.util.DocumentSync
import io.quavomex.app.util.DocumentTreeSyncTransport
import io.quavomex.app.util.KEY_SYNC_ENABLED
import io.quavomex.app.util.KEY_SYNC_STATUS
import io.quavomex.app.util.KEY_SYNC_TREE
import io.quavomex.app.util.KEY_SYNC_WIFI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Each optional lambda replaces the matching `DocumentSync` call when it is non-null; with all
 * three null the screen talks to the folder through `DocumentTreeSyncTransport`.
 */
@Composable
fun SyncScreen(
    nav: NavController,
    runSync: (suspend (String) -> DocumentSync.Report?)? = null,
    resolveSync: (suspend (String, String, String, DocumentSync.Resolution) -> Unit)? = null,
    loadPreview: (suspend (String, String, String) -> DocumentSync.Preview?)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the store emits, `prefs` is empty, so `KEY_SYNC_TREE` reads null and the sync button
    // and daily switch start disabled.
    val prefs by context.settingsStore.data.collectAsState(initial = emptyPreferences())
    // A single flag shared by folder picking, manual sync and conflict resolution, so at most one
    // of them runs from this screen at a time.
    val busy = remember { mutableStateOf(false) }
    val conflicts = remember { mutableStateOf<List<DocumentSync.Conflict>>(emptyList()) }
    // Holds the conflict plus the incoming revision the user tapped; setting it back to null
    // closes the review dialog.
    val choice = remember { mutableStateOf<Pair<DocumentSync.Conflict, String>?>(null) }

    // Runs one sync pass (injected or through the folder transport) and stores its status.
    suspend fun exchange(tree: String) {
        // The folder transport is used when `runSync` is null and also when it returns null,
        // because of the elvis fallback.
        val report = runSync?.invoke(tree)
            ?: DocumentSync.run(context, tree, DocumentTreeSyncTransport(context, Uri.parse(tree)))
        // Each run replaces the list wholesale, so a report with no conflicts clears the ones
        // shown earlier.
        conflicts.value = report.conflicts
        context.settingsStore.edit {
            // Stores the four counts so the status line below can render them later through
            // `OperationStatus.render`, even after the screen is reopened.
            it[KEY_SYNC_STATUS] = OperationStatus.syncReport(
                report.uploaded,
                report.received,
                report.conflicts.size,
                report.localDeletions
            )
        }
    }

    // Does nothing while another action runs or when no folder has been saved yet.
    fun startSync() {
        if (busy.value) return
        val tree = prefs[KEY_SYNC_TREE] ?: return
        busy.value = true
        // `UNDISPATCHED` starts the body at once in the caller until its first suspension. The
        // `finally` block lowers `busy` after success, failure or cancellation.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                exchange(tree)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen is not stored as a sync
                // failure.
                if (e is CancellationException) throw e
                context.settingsStore.edit { syncFailureStatus(it, e) }
            } finally {
                busy.value = false
            }
        }
    }
    // The picker returns a null uri when the user backs out; that case and a running action are
    // both ignored.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        // The flag is raised before launch, and busy itself is handed to pickSyncFolder.
        busy.value = true
        // This coroutine never clears `busy` itself, so lowering it again is left to
        // `pickSyncFolder`.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            pickSyncFolder(context, uri, conflicts, busy)
        }
    }
    Scaffold(topBar = { KitMobileHeader({ Text(uiLabel("Sync")) }, { syncScreenNavIcon(nav) }) }) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(uiLabel("Exchange new and edited documents in both directions using the same shared folder on your devices. No Quavomex account is needed. Your installed file provider must support folder access and handle any cloud upload or download."))
            Text(uiLabel("This is not a full mirror: deletions stay on this device, older shared revisions are kept, and conflicts wait for your choice. Settings, language models, saved signature templates and QR history are not synced. Shared ZIPs are not encrypted by Quavomex. Only choose a trusted folder; anyone with access can read and change its documents."))
            Text(uiLabel("Use a dedicated folder. Limits: 1000 documents, 200 MB per document snapshot, 1 GB per run and 3000 revision records. Older revisions use provider storage; Quavomex does not delete them automatically. Provider storage and data charges may apply."))
            // Passing null opens the tree picker without a suggested starting location.
            KitSecondaryButton(
                onClick = { pickFolder.launch(null) },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { chooseFolderContent(prefs) }
            Text(uiLabel(
                if (prefs[KEY_SYNC_TREE] == null) "No sync folder selected"
                else "Sync folder permission saved. Choose the same folder on your other device."
            ))
            // Enabled only when a folder is saved and nothing is running.
            KitButton(
                onClick = { startSync() },
                enabled = !busy.value && prefs[KEY_SYNC_TREE] != null,
                modifier = Modifier.fillMaxWidth(),
            ) { syncNowContent(busy) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(uiLabel("Daily automatic sync"), Modifier.weight(1f))
                // On only when the stored value is exactly "yes"; a missing key reads as off.
                Switch(
                    checked = prefs[KEY_SYNC_ENABLED] == "yes",
                    enabled = !busy.value && prefs[KEY_SYNC_TREE] != null,
                    onCheckedChange = { enabled -> scope.launch { syncEnabledChanged(context, enabled, prefs) } }
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(uiLabel("Unmetered network only"), Modifier.weight(1f))
                Switch(
                    checked = prefs[KEY_SYNC_WIFI] != "no",
                    enabled = !busy.value,
                    onCheckedChange = { unmetered -> scope.launch { syncWifiChanged(context, unmetered, prefs) } }
                )
            }
            Text(uiLabel("Android decides the daily run time based on battery and connectivity. Open this screen and run Sync now to review any conflicts reported by background sync."))
            // The status line appears only once some run has stored a status.
            prefs[KEY_SYNC_STATUS]?.let { Text(OperationStatus.render(context, it)) }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Each conflict gets a heading plus one button per incoming revision, and tapping a
            // button stores that pair in `choice`.
            conflicts.value.forEach { conflict ->
                KitSection(
                    uiFormat("Conflict: %1\$s", conflict.name),
                    uiLabel("No version was replaced. Pick an incoming version to review your choices.")
                )
                conflict.incoming.forEachIndexed { index, revision ->
                    KitSecondaryButton(
                        onClick = { choice.value = conflict to revision },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { incomingChoiceContent(index) }
                }
            }
        }
    }
    // The pair is destructured into the conflict and the incoming revision id used by the calls
    // below.
    choice.value?.let { (conflict, incoming) ->
        var preview by remember(incoming) { mutableStateOf<DocumentSync.Preview?>(null) }
        var previewError by remember(incoming) { mutableStateOf<String?>(null) }
        // Restarts, cancelling any earlier load, when `incoming` changes. Without a saved folder
        // it returns and the dialog keeps showing progress.
        LaunchedEffect(incoming) {
            val tree = prefs[KEY_SYNC_TREE] ?: return@LaunchedEffect
            try {
                // As with sync, a null `loadPreview` or a null result from it falls back to
                // `DocumentSync.preview`.
                preview = loadPreview?.invoke(tree, conflict.syncId, incoming)
                    ?: DocumentSync.preview(
                        context,
                        DocumentTreeSyncTransport(context, Uri.parse(tree)),
                        conflict.syncId,
                        incoming
                    )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The failure text is kept for the dialog, which then hides its progress
                // indicator.
                previewError = UiLabels.failure(context, e)
            }
        }
        // Captures the thumbnail of the current preview and releases it when the preview changes
        // or the dialog leaves composition.
        DisposableEffect(preview) {
            val thumbnail = preview?.thumbnail
            onDispose { releaseThumbnail(thumbnail) }
        }
        SyncConflictReview(
            conflict = conflict,
            preview = preview,
            previewError = previewError,
            onDismiss = { choice.value = null },
            onResolve = { resolution ->
                if (!busy.value) {
                    // Without a saved folder this returns and the dialog stays open.
                    val tree = prefs[KEY_SYNC_TREE] ?: return@SyncConflictReview
                    // Closing the dialog first removes its composition, which disposes the preview
                    // effect and releases its thumbnail.
                    choice.value = null
                    busy.value = true
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                            // `resolveSync` returns `Unit`, which is never null, so
                            // `DocumentSync.resolve` runs only when no lambda was supplied.
                            resolveSync?.invoke(tree, conflict.syncId, incoming, resolution)
                                ?: DocumentSync.resolve(
                                    context,
                                    tree,
                                    DocumentTreeSyncTransport(context, Uri.parse(tree)),
                                    conflict.syncId,
                                    incoming,
                                    resolution
                                )
                            // The resolve status is written first; the `exchange` that follows
                            // overwrites `KEY_SYNC_STATUS` with the new report and refills
                            // `conflicts`.
                            context.settingsStore.edit { resolveSuccessStatus(it) }
                            conflicts.value = emptyList()
                            // Sync again so the chosen version is exchanged right away.
                            exchange(tree)
                        } catch (e: Exception) {
                            // A failure in either the resolve or the follow-up exchange lands here
                            // and is stored as a resolve failure.
                            if (e is CancellationException) throw e
                            context.settingsStore.edit { resolveFailureStatus(it, e) }
                        } finally {
                            busy.value = false
                        }
                    }
                }
            }
        )
    }
}

/**
 * A stateless dialog. Both resolution buttons stay disabled until `preview` is non-null, so no
 * choice can be sent before the incoming version has loaded.
 */
@Composable
fun SyncConflictReview(
    conflict: DocumentSync.Conflict,
    preview: DocumentSync.Preview?,
    previewError: String?,
    onResolve: (DocumentSync.Resolution) -> Unit,
    onDismiss: () -> Unit,
) {
    KitDialog(
        onDismiss = onDismiss,
        title = { Text(uiLabel("Sync conflict")) },
        confirm = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keeping the local copy is offered only when the conflict has a local document
                // id.
                if (conflict.localId != null) {
                    KitButton(
                        onClick = { onResolve(DocumentSync.Resolution.KEEP_THIS_DEVICE) },
                        enabled = preview != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(uiLabel("Keep this device")) }
                }
                KitSecondaryButton(
                    onClick = { onResolve(DocumentSync.Resolution.USE_INCOMING) },
                    enabled = preview != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(uiLabel("Use incoming")) }
            }
        },
        dismiss = {
            KitSecondaryButton(
                onClick = onDismiss,
            ) { Text(uiLabel("Cancel")) }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(uiFormat("On this device: %1\$s", conflict.name))
            // Incoming details, including name, page count, modification time, thumbnail and text,
            // appear only once the preview has loaded.
            preview?.let { item ->
                Text(uiFormat("Incoming: %1\$s", item.name), style = MaterialTheme.typography.titleMedium)
                Text(uiPageCount(item.pages))
                val previewContext = LocalContext.current
                Text(uiFormat("Modified: %1\$s", UiDates.dateTime(previewContext, item.updatedAt)))
                item.thumbnail?.let { thumbnail ->
                    Image(
                        thumbnail.asImageBitmap(), uiLabel("Incoming first page"),
                        Modifier.fillMaxWidth().heightIn(max = 200.dp), contentScale = ContentScale.Fit
                    )
                }
                // Blank preview text is skipped, and longer text is cut to five lines with an
                // ellipsis.
                if (item.text.isNotBlank()) {
                    Text(
                        item.text,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Shown while the load is still pending, meaning neither a preview nor an error has
            // arrived.
            if (preview == null && previewError == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(uiLabel("Verifying incoming version..."))
            }
            previewError?.let { Text(uiFormat("Preview unavailable: %1\$s", it), color = MaterialTheme.colorScheme.error) }
            Text(uiLabel("Keep this device publishes its current document as the chosen version. Use incoming replaces this document only after verification and saves any unsynced local version in shared history first. Older shared revisions are never deleted. Other devices may need to sync before they see the choice."))
        }
    }
}
