/*
 * Exposes a user-picked Storage Access Framework document tree as a SyncTransport. list queries
 * the children of the tree's root document into entries whose token is the provider's document id.
 * read and removeCreated turn that token back into a document Uri under the same tree. create
 * writes a new document under the root Uri, which is computed once at construction. It then checks
 * that the provider kept the requested display name, and it deletes the new document if any step
 * fails.
 */
package io.quavomex.app.util

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.InputStream

class DocumentTreeSyncTransport(
    private val context: Context,
    private val tree: Uri,
) : SyncTransport {
    private val parent = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree),
    )

    override suspend fun list(): List<SyncTransport.Entry> {
        val result = mutableListOf<SyncTransport.Entry>()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // The check runs before each append, so the 10,001st row throws
                // IllegalArgumentException, and listing never returns more than 10,000 entries.
                require(result.size < 10_000) { "Shared folder exceeds10000entries. Choose a dedicated Quavomex sync folder." }
                // Column positions follow the projection above: 0 is the id, 1 the name and 2 the
                // size; a null size is recorded as -1.
                result += SyncTransport.Entry(
                    name = cursor.getString(1),
                    token = cursor.getString(0),
                    bytes = if (cursor.isNull(2)) -1L else cursor.getLong(2),
                )
            }
        } ?: error("Cannot list selected sync folder")
        return result
    }

    /**
     * Tokens are the document ids produced by list or create, so they resolve only against this
     * same tree Uri.
     */
    private fun uri(entry: SyncTransport.Entry) =
        DocumentsContract.buildDocumentUriUsingTree(tree, entry.token)

    override suspend fun read(entry: SyncTransport.Entry, consume: (InputStream) -> Unit) {
        context.contentResolver.openInputStream(uri(entry))?.use(consume)
            ?: error("Cannot read shared file")
    }

    override suspend fun create(name: String, mime: String, source: File): SyncTransport.Entry {
        val created = DocumentsContract.createDocument(context.contentResolver, parent, mime, name)
            ?: error("Provider cannot create shared file")
        val id = DocumentsContract.getDocumentId(created)
        // The entry's size comes from the local source file, read before the copy, not from the
        // provider.
        val entry = SyncTransport.Entry(name, id, source.length())
        try {
            context.contentResolver.openOutputStream(created, "w")?.use { output ->
                source.inputStream().use { it.copyTo(output) }
            } ?: error("Provider cannot write shared file")
            val actual = context.contentResolver.query(
                created,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
            // A provider may give the new document a different display name, for example when a
            // file of that name already exists; a mismatch, or a null from a failed query, throws
            // and triggers the cleanup below.
            require(actual == name) { "Provider renamed a sync file. Use a dedicated folder with unique filenames." }
            return entry
        } catch (e: Exception) {
            // A failed cleanup is swallowed so that the original exception is the one rethrown.
            try {
                DocumentsContract.deleteDocument(context.contentResolver, created)
            } catch (ignored: Exception) {
            }
            throw e
        }
    }

    override suspend fun removeCreated(entry: SyncTransport.Entry) {
        DocumentsContract.deleteDocument(context.contentResolver, uri(entry))
    }
}
