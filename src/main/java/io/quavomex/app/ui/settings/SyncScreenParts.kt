package io.quavomex.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavController
import io.quavomex.app.util.KEY_SYNC_STATUS
import io.quavomex.app.util.KEY_SYNC_TREE

@Composable
internal fun syncScreenNavIcon(nav: NavController) = headerNavIcon(nav)

@Composable
internal fun chooseFolderContent(prefs: Preferences) =
    Text(uiLabel(if (prefs[KEY_SYNC_TREE] == null) "Choose sync folder" else "Change sync folder"))

@Composable
internal fun syncNowContent(busy: MutableState<Boolean>) = Text(uiLabel(if (busy.value) "Checking sync..." else "Sync now"))

@Composable
internal fun incomingChoiceContent(index: Int) = Text(uiFormat("Review incoming version %1\$d", index + 1))

internal fun syncFailureStatus(prefs: MutablePreferences, e: Exception) {
    prefs[KEY_SYNC_STATUS] = OperationStatus.syncFailure(e)
}

internal fun resolveSuccessStatus(prefs: MutablePreferences) {
    prefs[KEY_SYNC_STATUS] = "Choice saved. Checking for further changes."
}

internal fun resolveFailureStatus(prefs: MutablePreferences, e: Exception) {
    prefs[KEY_SYNC_STATUS] = OperationStatus.conflictFailure(e)
}
