/*
 * Edits either the folder list or one document's tags, depending on whether a docId is given. Both
 * lists come from repository flows collected as Compose state, so each repository write shows up
 * once those flows emit again. Each write runs in a coroutine launched from the screen's scope and
 * reports failures through a callback that stores the message in error. A LaunchedEffect turns
 * that message into a snackbar. Folder deletion goes through deleteFolder: the row's Delete button
 * sets it, and the dialog at the bottom confirms it or clears it.
 */
package io.quavomex.app.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.data.db.FolderEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitMobileHeader
import io.quavomex.app.ui.kit.KitSecondaryButton
import kotlinx.coroutines.launch

/**
 * Organize screen.
 * - with no docId, lists the folders; each one can be deleted after a confirmation dialog.
 * - with a docId, lists this doc's tags, plus suggestions from the tag names of all docs
 *   that the doc doesn't have yet and that match the typed name.
 */
@Composable
fun OrganizeScreen(nav: NavController, docId: Long?) {
    val ctx = LocalContext.current
    // The repository is built once per composition and reused across recompositions rather than
    // recreated on every frame.
    val repo = remember { LibraryRepo(ctx) }
    val scope = rememberCoroutineScope()

    // Both lists start empty until the first emission, so the duplicate checks below see nothing
    // during that gap.
    val folders by repo.folders.collectAsState(initial = emptyList())
    val allTags by repo.allTags.collectAsState(initial = emptyList())
    // Tags are filtered on the device: every tag row is collected and only those whose documentId
    // equals docId are kept.
    val tagsHere = allTags.filter { it.documentId == docId }

    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message value, so each new distinct message cancels any snackbar still showing
    // from this effect and starts a new one; error is not reset to null afterwards.
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it) } }
    // The folder awaiting confirmation; a non-null value makes the dialog below appear.
    var deleteFolder by remember { mutableStateOf<FolderEntity?>(null) }

    Scaffold(
        topBar = {
            KitMobileHeader(
                { Text(if (docId == null) "Folders" else "Tags") },
                { TextButton(onClick = { nav.popBackStack() }) { Text("Done") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.fillMaxWidth().padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            placeholder = { Text(if (docId == null) "New folder…" else "Add a tag…") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The name is trimmed and compared ignoring case against existing folders,
                        // or against this document's tags. Example: with "Work" present, typing "
                        // work " trims to "work", matches, and nothing is created.
                        KitButton(onClick = {
                            val n = name.trim()
                            if (n.isNotEmpty()) {
                                if (docId == null) {
                                    if (folders.none { it.name.equals(n, ignoreCase = true) }) {
                                        scope.launch { repo.createFolder(n, ctx) { error = it } }
                                    }
                                } else if (tagsHere.none { it.name.equals(n, ignoreCase = true) }) {
                                    scope.launch { repo.addTag(docId, n, ctx) { error = it } }
                                }
                                // The field is cleared whenever the trimmed name was non-empty,
                                // even when the duplicate check skipped the write.
                                name = ""
                            }
                        }) { Text("+") }
                    }
                }
            }
            if (docId == null) {
                // Keying rows by id keeps each row's edit buffer attached to its folder when the
                // list reorders or changes.
                items(folders, key = { it.id }) { f ->
                    var edited by remember(f.name) { mutableStateOf(f.name) }
                    Card(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            OutlinedTextField(
                                value = edited,
                                onValueChange = { edited = it },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            // Save appears only for a non-blank value that differs from the stored
                            // name after trimming. Example: stored "Work", typed "Work " trims to
                            // "Work", so no button shows.
                            if (edited.isNotBlank() && edited.trim() != f.name) {
                                KitButton(onClick = {
                                    scope.launch { repo.renameFolder(f, edited.trim(), ctx) { error = it } }
                                }) { Text("Save") }
                            }
                            // Deletion is not started here; it only opens the confirmation dialog.
                            KitSecondaryButton(onClick = { deleteFolder = f }) { Text("Delete folder") }
                        }
                    }
                }
            } else {
                items(tagsHere, key = { it.id }) { t ->
                    var edited by remember(t.name) { mutableStateOf(t.name) }
                    Card(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            OutlinedTextField(
                                value = edited,
                                onValueChange = { edited = it },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            if (edited.isNotBlank() && edited.trim() != t.name) {
                                KitButton(onClick = {
                                    scope.launch { repo.renameTag(docId, t.name, edited.trim(), ctx) { error = it } }
                                }) { Text("Save") }
                            }
                            KitSecondaryButton(onClick = {
                                scope.launch { repo.removeTag(docId, t.name, ctx) { error = it } }
                            }) { Text("Remove from this document") }
                        }
                    }
                }
                item {
                    Text("Suggestions")
                }
                // Names are reduced to one per case-insensitive spelling, keeping the first
                // spelling found. Example: "Urgent" then "urgent" yields only "Urgent".
                val seen = allTags.map { it.name }.distinctBy { it.lowercase() }
                // A name is dropped if this document already has it in any case. A blank field
                // shows every remaining name; otherwise the name must contain the trimmed input.
                // Example: "inv" matches "Invoices".
                val suggestions = seen.filter { s ->
                    tagsHere.none { it.name.equals(s, ignoreCase = true) } &&
                    (name.isBlank() || s.contains(name.trim(), ignoreCase = true))
                }
                // These items have no key, so they are tracked by position in the list.
                items(suggestions) { s ->
                    KitSecondaryButton(onClick = {
                        scope.launch { repo.addTag(docId, s, ctx) { error = it } }
                    }) { Text(s) }
                }
            }
        }
    }
    // The dialog is placed outside the Scaffold so it shows above the whole screen.
    deleteFolder?.let { f ->
        KitDialog(
            onDismiss = { deleteFolder = null },
            confirm = {
                KitButton(onClick = {
                    scope.launch { repo.deleteFolder(f, ctx) { s -> error = s } }
                    deleteFolder = null
                }) { Text("Delete") }
            },
            dismiss = {
                KitSecondaryButton(onClick = { deleteFolder = null }) { Text("Cancel") }
            },
            title = { Text("Delete folder?") },
            text = { Text("Documents in this folder will be left without a folder. They are not deleted.") },
        )
    }
}
