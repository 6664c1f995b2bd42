/*
 * Callback that, when invoked, writes its fixed value into the shared filter state.
 */
package io.quavomex.app.ui.doc

import androidx.compose.runtime.MutableState

private class EditPageScreenFilterAction(
    private val value: String,
    private val filterState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filterState.value = value


                            }


}
