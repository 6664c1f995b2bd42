/*
 * Renders one scan in the history list as a card. qrHistoryItem wraps a full-width Card and passes
 * its column scope to ScanCardContent. ScanCardContent lays out a row: the scan's text and action
 * buttons on the left, a delete icon on the right. Click handlers are remembered action objects,
 * so recomposition reuses them while their keys stay the same. The pendingDelete state is supplied
 * by the caller and is only handed on to the delete action here.
 */
package io.quavomex.app.ui.qr

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.quavomex.app.R
import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.UiDates

/**
 * Card body for one scan in the history list: format, value, timestamp and actions,
 * with a delete button that marks the scan as pending deletion.
 */
private class ScanCardContent(
    private val scan: QrEntity,
    private val context: Context,
    private val nav: NavController,
    private val pendingDelete: MutableState<QrEntity?>,
) : @Composable (ColumnScope) -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(
        cardScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width left after the delete button, so long
            // text shrinks to fit instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = scan.format,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // A value longer than two lines is cut with an ellipsis, which keeps each card's
                // height bounded however long the scanned content is.
                Text(
                    text = scan.value,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = UiDates.dateTime(
                        context,
                        scan.createdAt,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Keyed on nav and scan, the same OpenScanResultAction instance survives
                // recomposition until either one changes, so the button is not handed a fresh
                // handler each time.
                val openAction = remember(nav, scan) {
                    OpenScanResultAction(
                        nav = nav,
                        scan = scan,
                    )
                }
                KitSecondaryButton(onClick = openAction) {
                    Text(text = stringResource(R.string.qr_history_open_detail))
                }
                // FlowRow wraps the action buttons onto further lines when they do not fit the
                // width, with 8dp gaps between them in both directions.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // QrScanActions is built for this scan and invoked at once with the FlowRow
                    // scope, so its buttons are laid out by this flow row.
                    QrScanActions(context = context, scan = scan, nav = nav)(this)
                }
            }
            // Keyed only on scan, so a new delete action is built when the row shows a different
            // scan.
            val deleteRequest = remember(scan) { SetPendingDeleteAction(scan = scan, pendingDelete = pendingDelete) }
            IconButton(onClick = deleteRequest) {
                Icon(imageVector = Icons.Outlined.Delete, contentDescription = stringResource(R.string.action_delete))
            }
        }
    }
}

/** One row of the scan history: a card around [ScanCardContent]. */
@Composable
internal fun LazyItemScope.qrHistoryItem(qr: QrEntity, ctx: Context, nav: NavController, pendingDelete: MutableState<QrEntity?>) {
    // A new ScanCardContent is built on each composition and called straight away with the Card's
    // ColumnScope.
    Card(Modifier.fillMaxWidth()) { ScanCardContent(qr, ctx, nav, pendingDelete)(this) }
}
