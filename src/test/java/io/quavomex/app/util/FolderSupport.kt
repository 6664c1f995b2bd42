package io.quavomex.app.util

import android.content.ContextWrapper
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.room.Room
import io.quavomex.app.appContext
import io.quavomex.app.data.db.QuavomexDb
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.stubs.FolderDocumentsProvider
import java.io.File
import org.robolectric.Robolectric

/** A folder as the system picker hands it over: a tree of the stand-in provider over a real folder. */
fun sharedFolder(): Pair<File, Uri> {
    Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
    val folder = File(appContext.filesDir, "shared").apply { mkdirs() }
    return folder to DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.path)
}

/** The library of another device: its own database and files. */
fun otherLibrary(): LibraryRepo {
    val root = File(appContext.filesDir, "other")
    val device = object : ContextWrapper(appContext) {
        override fun getFilesDir() = File(root, "files").apply { mkdirs() }
        override fun getCacheDir() = File(root, "cache").apply { mkdirs() }
    }
    return LibraryRepo(device, Room.inMemoryDatabaseBuilder(appContext, QuavomexDb::class.java).build())
}

suspend fun LibraryRepo.sync(tree: Uri) =
    DocumentSync.run(appContext, tree.toString(), DocumentTreeSyncTransport(appContext, tree), this)

/** The system pickers: each launch is answered at once with what the test set for its contract. */
@Composable
fun SystemPickers(answers: Map<Class<*>, Any?>, launched: () -> Unit, content: @Composable () -> Unit) {
    val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            launched()
            dispatchResult(requestCode, answers[contract.javaClass])
        }
    }
    val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}
