/*
 * Shows whether a default PDF password is saved and lets the user set, change or remove it through
 * two dialogs. All state is held in remembered Compose values. Store calls run on the IO
 * dispatcher inside a coroutine tied to this composition, and a shared busy flag disables most
 * buttons while one is running. After a call succeeds, isSet is updated directly rather than read
 * again from the store. After a call fails, a message goes into error, which shows under the
 * section and inside the edit dialog.
 */
package io.quavomex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitDialog
import io.quavomex.app.ui.kit.KitInput
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.kit.KitSection
import io.quavomex.app.util.PdfPasswordStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The store defaults to the one PdfPasswordStore.get returns for the current context; callers may
 * pass another one.
 */
@Composable
fun PdfPasswordSettings(store: PdfPasswordStore = PdfPasswordStore.get(LocalContext.current)) {
    val scope = rememberCoroutineScope()
    // The store is read only on first composition, because remember keeps the result; later it
    // changes only when save or remove succeeds here.
    var isSet by remember { mutableStateOf(store.isSet()) }
    var editing by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Busy is true from a Save or Remove click until its coroutine ends, and it disables the
    // buttons that read it.
    var busy by remember { mutableStateOf(false) }

    KitSection(uiLabel("Default PDF password"), uiLabel("Protect new PDF exports, merged PDFs, compressed PDFs and every split PDF. Stored only on this device with Android Keystore encryption; excluded from backup and sync. Existing exported files are not changed."))
    Text(uiLabel(if (isSet) "A default PDF password is saved." else "No default PDF password is saved."))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opening the editor clears any earlier input and error, so the dialog always starts
        // empty.
        KitSecondaryButton(onClick = { password = ""; error = null; editing = true }, enabled = !busy) { Text(uiLabel(if (isSet) "Change PDF password" else "Set PDF password")) }
        if (isSet) KitSecondaryButton(onClick = { removing = true }, enabled = !busy) { Text("Remove") }
    }
    error?.let { Text(uiLabel(it), color = MaterialTheme.colorScheme.error) }

    if (editing) {
        // Dismissing is ignored while a save is running, so the dialog stays open until the result
        // is known; dismissing clears the typed password but keeps any error.
        KitDialog(
            onDismiss = { if (!busy) { editing = false; password = "" } },
            title = { Text("Default PDF password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(uiLabel("You will need this password to open new PDF exports. Quavomex cannot recover it after the app is removed or its key is lost. Save or remove the default here if export reports a key error."))
                    KitInput(password, { password = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    error?.let { Text(uiLabel(it), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirm = { KitButton(onClick = {
                val value = password
                busy = true
                scope.launch {
                    // The password was copied into value before launch, so typing during the save
                    // cannot change what is stored.
                    try {
                        // Only the store call moves to the IO dispatcher; the state updates after
                        // it run back in the composition's scope.
                        withContext(Dispatchers.IO) { store.save(value) }
                        // These updates run only if save returned without throwing. Cancellation
                        // is rethrown, so it is not reported as an error, and finally clears busy
                        // in every outcome.
                        isSet = true; editing = false; password = ""; error = null
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "Could not save the PDF password. Check that it is 1 to 127 UTF-8 bytes and try again." } finally { busy = false }
                }
            }, enabled = !busy && password.isNotEmpty()) { Text("Save") } },
            dismiss = { KitSecondaryButton(onClick = { editing = false; password = ""; error = null }, enabled = !busy) { Text("Cancel") } },
        )
    }
    // The remove flow mirrors the save flow. Setting isSet to false on success hides the Remove
    // button and changes the labels back to the unset text.
    if (removing) {
        KitDialog(
            onDismiss = { removing = false },
            title = { Text("Remove the default PDF password?") },
            text = { Text("Future PDF exports will no longer be protected by this password. Existing files are not changed.") },
            confirm = { KitButton(onClick = {
                busy = true
                scope.launch { try { withContext(Dispatchers.IO) { store.remove() }; isSet = false; removing = false; error = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "Could not remove the PDF password. Try again." } finally { busy = false } }
            }, enabled = !busy) { Text("Remove") } },
            dismiss = { KitSecondaryButton(onClick = { removing = false }) { Text("Cancel") } },
        )
    }
}
