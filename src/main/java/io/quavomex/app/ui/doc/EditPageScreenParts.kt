package io.quavomex.app.ui.doc

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.settings.UiLabels
import io.quavomex.app.ui.settings.uiLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Button contents of the page editor's helper rows. */
internal val editPageMoveUpLabel: @Composable () -> Unit = { Text("↑") }
internal val editPageMoveDownLabel: @Composable () -> Unit = { Text("↓") }
internal val editPageCropLabel: @Composable RowScope.() -> Unit = { Text(uiLabel("Crop")) }
internal val editPagePerspectiveLabel: @Composable RowScope.() -> Unit = { Text(uiLabel("Perspective crop")) }
internal val editPageRotateLeftLabel: @Composable RowScope.() -> Unit = { Text(uiLabel("Rotate left")) }
internal val editPageRotateRightLabel: @Composable RowScope.() -> Unit = { Text(uiLabel("Rotate right")) }

internal fun EditPageScreenSaveLabel(saving: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(uiLabel(if (saving.value) "Saving..." else "Save")) }

/** Saves the moved order; the saving flag was set by the caller. */
internal suspend fun savePageOrder(repo: LibraryRepo, reordered: List<PageEntity>, context: Context, saveError: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        repo.reorderPages(reordered)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        saveError.value = UiLabels.failure(context, e)
    } finally { saving.value = false }
}

/** The editor's save: bakes the edit into the page image, then leaves. */
internal fun savePage(
    page: PageEntity, scope: CoroutineScope, saving: MutableState<Boolean>, rotation: MutableState<Int>, filter: MutableState<String>,
    brightness: MutableState<Float>, contrast: MutableState<Float>, saveError: MutableState<String?>, nav: NavController, context: Context, repo: LibraryRepo,
) {
    if (saving.value) return
    saving.value = true
    saveError.value = null
    scope.launch {
        try {
            withContext(Dispatchers.IO) { applyPageEdit(context, page, rotation.value, filter.value, brightness.value, contrast.value, repo) }
            nav.popBackStack()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            saveError.value = "Could not save edit. The source image may be unavailable or storage may be full. Your document was not replaced."
        } finally { saving.value = false }
    }
}
