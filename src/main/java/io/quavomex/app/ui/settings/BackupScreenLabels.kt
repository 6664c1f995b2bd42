/*
 * These are the composable pieces of the backup screen, each a Text or an icon button whose words
 * go through uiLabel. Only chooseFolderLabel reads state. It offers to choose a folder while
 * KEY_BACKUP_TREE is unset and to change it once it is set.
 */
package io.quavomex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavController
import io.quavomex.app.util.KEY_BACKUP_TREE

@Composable
internal fun headerTitle() = Text(uiLabel("Backup"))

@Composable
internal fun headerNavIcon(nav: NavController) {
    // The back arrow pops the navigation back stack, and the translated "Back" is the icon's
    // content description.
    IconButton(onClick = nav::popBackStack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, uiLabel("Back")) }
}

@Composable
internal fun backupNowLabel() = Text(uiLabel("Export backup (zip)"))

@Composable
internal fun openBackupLabel() = Text(uiLabel("Restore backup"))

@Composable
internal fun chooseFolderLabel(prefs: Preferences) =
    Text(uiLabel(if (prefs[KEY_BACKUP_TREE] == null) "Choose automatic backup folder" else "Change automatic backup folder"))

@Composable
internal fun backupToFolderLabel() = Text(uiLabel("Back up to selected folder now"))

@Composable
internal fun restoreLabel() = Text(uiLabel("Restore"))

@Composable
internal fun cancelLabel() = Text(uiLabel("Cancel"))

@Composable
internal fun restoreDialogTitle() = Text(uiLabel("Restore backup?"))

@Composable
internal fun restoreDialogText() = Text(uiLabel("Its documents are added to your library as new documents."))
