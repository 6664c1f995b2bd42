/*
 * Maps a list index to the key of the item at that position.
 */
package io.quavomex.app.ui.library

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
