/*
 * Key function that ignores its item and always returns null.
 */
package io.quavomex.app.ui.doc

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null


}
