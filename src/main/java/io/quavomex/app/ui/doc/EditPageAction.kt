/*
 * A callable object that, when invoked, opens the edit screen for one page of a document.
 */
package io.quavomex.app.ui.doc

import androidx.navigation.NavController
import io.quavomex.app.data.db.PageEntity

internal class EditPageAction(
    private val nav: NavController,
    private val docId: Long,
    private val page: PageEntity,
) : () -> Unit {
    override fun invoke() {
        // With docId 7 and page id 3, the route is "edit/7/3".
        nav.navigate("edit/$docId/${page.id}")
    }
}
