package io.quavomex.app.ui.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.quavomex.app.R
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitIcon
import io.quavomex.app.ui.kit.rememberPagePreview
import io.quavomex.app.ui.settings.UiDates
import io.quavomex.app.ui.settings.uiLabel
import io.quavomex.app.ui.settings.uiPageCount

/** One document of the library: its first page, name, page count and date, and its mark. */
@Composable
internal fun LibraryDocumentRow(
    doc: DocumentEntity,
    repo: LibraryRepo,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleMark: () -> Unit,
) {
    val pages by remember(doc.id) { repo.pages(doc.id) }.collectAsState(initial = emptyList())
    val thumbnail = rememberPagePreview(pages.firstOrNull(), 160)
    Card(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick),
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (selected) Checkbox(checked = true, onCheckedChange = { onClick() })
            Box(Modifier.size(56.dp)) {
                thumbnail?.let { Image(it.asImageBitmap(), uiLabel("Document thumbnail"), Modifier.size(56.dp), contentScale = ContentScale.Crop) }
            }
            Column(Modifier.weight(1f)) {
                Text(doc.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${uiPageCount(pages.size)} · ${UiDates.date(LocalContext.current, doc.updatedAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onToggleMark) {
                KitIcon(
                    R.drawable.kit_star,
                    uiLabel(if (doc.marked) "Unmark document" else "Mark document"),
                    tint = if (doc.marked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
    }
}
