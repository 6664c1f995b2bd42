/*
 * Renders three toolbar icon buttons for a document. Rename and delete hand off to caller
 * callbacks, while the star toggles the marked flag itself through the repo.
 */
package io.quavomex.app.ui.doc

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import io.quavomex.app.R
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.uiLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DocumentActions(
    doc: DocumentEntity?,
    scope: CoroutineScope,
    repo: LibraryRepo,
    onRename: () -> Unit,
    busy: Boolean,
    onDelete: () -> Unit,
) {
    IconButton(onClick = onRename) {
        Icon(
            painterResource(R.drawable.kit_edit),
            contentDescription = uiLabel("Rename document"),
        )
    }
    // With a null doc the tap does nothing; otherwise a coroutine on the given scope asks the repo
    // to store the flipped marked value.
    IconButton(onClick = {
        doc?.let { d -> scope.launch { repo.setMarked(d, !d.marked) } }
    }) {
        // Primary tint shows a marked document; a null doc counts as unmarked.
        Icon(
            painterResource(R.drawable.kit_star),
            contentDescription = uiLabel("Mark document"),
            tint = if (doc?.marked == true) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Only delete is disabled while busy.
    IconButton(
        onClick = onDelete,
        enabled = !busy,
    ) {
        Icon(
            painterResource(R.drawable.kit_trash_2),
            contentDescription = uiLabel("Delete document"),
        )
    }
}
