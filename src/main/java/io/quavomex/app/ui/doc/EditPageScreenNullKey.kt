package io.quavomex.app.ui.doc

/**
 * Key function that returns null for every item.
 */
private object EditPageScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null


}
