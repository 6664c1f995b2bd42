/*
 * Renders the move-up, move-down and save controls for one page inside a flow row. A move copies
 * the current page list, shifts this page one slot, sets the shared saving flag and launches
 * savePageOrder on the given scope with the reordered copy. The save button hands the edited
 * rotation, filter, brightness and contrast values to savePage instead. All three controls are
 * disabled while saving is true, so one pending save blocks further moves and saves.
 */
package io.quavomex.app.ui.doc

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.kit.KitButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EditPageScreenMoveButtons(
    private val pages: State<List<PageEntity>>,
    private val scope: CoroutineScope,
    private val repo: LibraryRepo,
    private val context: Context,
    private val page: PageEntity,
    private val rotation: MutableState<Int>,
    private val filter: MutableState<String>,
    private val nav: NavController,
    private val pageId: Long,
    private val saving: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
    private val brightness: MutableState<Float>,
    private val contrast: MutableState<Float>,
) {
    @Composable
                    operator fun FlowRowScope.invoke() {
                        // Position of this page in the current list, or -1 when pageId is absent,
                        // which disables both move buttons.
                        val idx = pages.value.indexOfFirst { it.id == pageId }
                        IconButton(
                            onClick = {
                                if (idx > 0) {
                                    // Example: pages [A, B, C] with idx 2; removing C and
                                    // reinserting it at 1 gives [A, C, B].
                                    val reordered = pages.value.toMutableList()
                                    val tmp = reordered.removeAt(idx)
                                    reordered.add(idx - 1, tmp)
                                    // Set before launching so the enabled checks below turn false
                                    // on the next recomposition.
                                    saving.value = true
                                    scope.launch { savePageOrder(repo, reordered, context, saveError, saving) }
                                }
                            },
                            enabled = !saving.value && idx > 0,
                            content = editPageMoveUpLabel,
                        )
                        IconButton(
                            onClick = {
                                if (idx in 0 until pages.value.size - 1) {
                                    val reordered = pages.value.toMutableList()
                                    val tmp = reordered.removeAt(idx)
                                    // Example: pages [A, B, C] with idx 0 become [B, A, C].
                                    reordered.add(idx + 1, tmp)
                                    saving.value = true
                                    scope.launch { savePageOrder(repo, reordered, context, saveError, saving) }
                                }
                            },
                            enabled = !saving.value && idx >= 0 && idx < pages.value.size - 1,
                            content = editPageMoveDownLabel,
                        )
                        // SAUVEGARDER
                        KitButton(
                            onClick = { savePage(page, scope, saving, rotation, filter, brightness, contrast, saveError, nav, context, repo) },
                            enabled = !saving.value,
                            content = EditPageScreenSaveLabel(saving),
                        )
    }


}
