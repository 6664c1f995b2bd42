/*
 * Turns a per-item key function into an index-based key lookup over a fixed list.
 */
package io.quavomex.app.ui.doc

private class EditPageScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])

                            }


}
