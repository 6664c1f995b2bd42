// Stand-in for a Storage Access Framework documents provider (the system's folder picker and its
// providers), which Robolectric lacks. It serves a real folder that the run chooses: a document id
// is the file's absolute path, so DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.path)
// is a tree over that folder. The tests or the start command register it; the app's manifest does
// not. It is a plain ContentProvider speaking the DocumentsContract calls that the app makes,
// because DocumentsProvider's old-form query, the one Robolectric's resolver calls, only throws.
package io.quavomex.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val target = file(uri)
        val files = if (uri.lastPathSegment == "children") target.listFiles().orEmpty().sortedBy { it.name } else listOf(target)
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE)
        return MatrixCursor(columns).apply {
            files.filter { it.exists() }.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> f.path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        else -> null
                    }
                })
            }
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras?.getParcelable("uri", Uri::class.java) ?: return super.call(method, arg, extras)
        return when (method) {
            "android:createDocument" -> {
                val created = File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                if (!created.createNewFile()) throw FileNotFoundException("Cannot create ${created.path}")
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.path)) }
            }
            "android:deleteDocument" -> {
                if (!file(uri).deleteRecursively()) throw FileNotFoundException("Cannot delete ${uri.path}")
                null
            }
            else -> super.call(method, arg, extras)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "io.quavomex.stubs.documents"
    }
}
