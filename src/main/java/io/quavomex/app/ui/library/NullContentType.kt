/*
 * Content-type function that returns null for every item it is given.
 */
package io.quavomex.app.ui.library

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
