/*
 * Copies the scan's value to the system clipboard when invoked, then shows a short confirmation
 * toast.
 */
package io.quavomex.app.ui.qr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.ui.settings.UiLabels

internal class CopyScanValueAction(val context: Context, val scan: QrEntity) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces whatever clip was there before; "code" is only the clip's label, and the
        // pasted text is scan.value.
        cm.setPrimaryClip(ClipData.newPlainText("code", scan.value))
        Toast.makeText(context, UiLabels.text(context, "Copied"), Toast.LENGTH_SHORT).show()
    }
}
