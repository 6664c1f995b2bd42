/*
 * Renders the action row shown while library documents are selected, and turns each button click
 * into writes on state holders that the caller shares. Delete, Move and Clear only update those
 * holders at once. Merge sets the merging flag and then launches mergeSelectedDocuments on the
 * given scope. The merging and deleting flags decide which buttons are enabled.
 */
package io.quavomex.app.ui.library

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.uiFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LibraryBottomBarActions(
    docs: State<List<DocumentEntity>>,
    scope: CoroutineScope,
    context: Context,
    repo: LibraryRepo,
    selection: MutableState<Set<Long>>,
    merging: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    deleteTargets: MutableState<List<DocumentEntity>>,
    deleteError: MutableState<String?>,
    moveError: MutableState<String?>,
    moveDialogOpen: MutableState<Boolean>,
) {
    // Horizontal scrolling keeps the count and four buttons on one line when the width is too
    // small.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Counts the raw selected ids, so ids absent from docs still count.
        Text(uiFormat("%1\$d selected", selection.value.size), Modifier.padding(horizontal = 16.dp))
        // Only ids present in docs.value become targets: selection {1, 2, 9} with docs 1 and 2
        // stages two documents while the label shows 3.
        KitSecondaryButton(onClick = {
            // Stage the selected docs for deletion.
            val pending = docs.value.filter { it.id in selection.value }
            deleteTargets.value = pending
            deleteError.value = null
        }, enabled = !merging.value && !deleting.value, label = { Text("Delete") })
        // The onClick re-checks merging, so a second tap landing before recomposition disables the
        // button cannot start a second merge.
        KitSecondaryButton(
            enabled = !merging.value,
            onClick = {
                if (merging.value) return@KitSecondaryButton
                merging.value = true
                scope.launch {
                    // This function never sets merging back to false.
                    mergeSelectedDocuments(context, repo, selection, docs, merging)
                }
            },
            label = { Text("Merge") },
        )
        // Clears moveError first so an earlier move error does not carry into the newly opened
        // dialog.
        KitSecondaryButton(
            onClick = {
                moveError.value = null
                moveDialogOpen.value = true
            },
            enabled = !merging.value && !deleting.value,
            label = { Text("Move") },
        )
        // Clear stays enabled during merge and delete.
        KitSecondaryButton(onClick = {
            selection.value = emptySet()
        }, label = { Text("Clear") })
    }
}
