/*
 * Shows the document's name on one line, ellipsized when too long, falling back to "Document"
 * while doc is null.
 */
package io.quavomex.app.ui.doc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import io.quavomex.app.data.db.DocumentEntity

@Composable
internal fun DocumentNameText(doc: DocumentEntity?) {
    val name = doc?.name ?: "Document"
    Text(
        text = name,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
