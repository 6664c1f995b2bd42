package io.quavomex.app.ui.qr

import io.quavomex.app.data.db.QrEntity

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (QrEntity) -> Any?,
    private val items: List<QrEntity>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
