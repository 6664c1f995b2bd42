/*
 * Lays out the body of one page card in the caller's column: a fixed-proportion frame for the page
 * image, then an optional footer row. The details flag is read from a State, so changing it
 * recomposes this body and adds or removes the footer.
 */
package io.quavomex.app.ui.doc

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.ui.settings.uiFormat
import io.quavomex.app.ui.settings.uiLabel

/** Page card body: the page preview and, when details are shown, its number and filter. */
@Composable
internal fun ColumnScope.DocumentPageCardContent(
    bitmap: ImageBitmap?,
    entity: PageEntity,
    showDetails: State<Boolean>,
) {
    Column {
        // The aspect ratio is applied before the padding, so it sets the outer size: a 180dp-wide
        // card gets a 250dp-tall frame, and the image fits inside the 164×234dp area left after
        // 8dp insets.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With no bitmap, the frame stays blank but keeps its full size, so the card does not
            // change height when the image arrives.
            if (bitmap != null) {
                // Positions are zero-based, so position 0 is announced as "Page 1".
                Image(
                    bitmap = bitmap,
                    contentDescription = uiFormat("Page %1\$d", entity.position + 1),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        if (showDetails.value) {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = (entity.position + 1).toString(), style = MaterialTheme.typography.labelLarge)
                // The weighted spacer takes all free width, which pushes the filter label to the
                // row's right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    uiLabel(entity.filter),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
