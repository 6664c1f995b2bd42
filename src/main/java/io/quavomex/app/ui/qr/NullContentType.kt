package io.quavomex.app.ui.qr

import io.quavomex.app.data.db.QrEntity

/** Default content type for list items: every item has none. */
object NullContentType : Function1<QrEntity, Any?> {
    /**
     * Returning null for every item puts all items into one shared content type.
     */
    override fun invoke(item: QrEntity): Nothing? = null
}
