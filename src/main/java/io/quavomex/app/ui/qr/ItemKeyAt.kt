package io.quavomex.app.ui.qr

import io.quavomex.app.data.db.QrEntity

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (QrEntity) -> Any,
    private val items: List<QrEntity>,
) : (Int) -> Any {
    /**
     * Index must lie within items; keys should be unique across the list.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
