/*
 * Key function that yields null for any item it receives.
 */
package io.quavomex.app.ui.library

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
