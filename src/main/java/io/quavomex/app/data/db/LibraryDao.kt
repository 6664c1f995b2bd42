/*
 * Room data access interface for the library database, covering folders, documents, pages, tags,
 * QR scans and sync links. Queries returning Flow emit again whenever their tables change, while
 * the suspend "Now" variants read once. deleteFolder and deleteDocument group several statements
 * in one transaction so partial deletes are not left behind.
 */
package io.quavomex.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    /**
     * Sorted alphabetically by name; foldersNow gives the same list as a one-shot read.
     */
    @Query("SELECT * FROM folders ORDER BY name") fun folders(): Flow<List<FolderEntity>>
    @Insert suspend fun insertFolder(f: FolderEntity): Long
    @Update suspend fun updateFolder(f: FolderEntity): Int
    @Query("DELETE FROM folders WHERE id = :id") suspend fun deleteFolderRow(id: Long)
    /**
     * Runs before deleteFolderRow inside deleteFolder, so documents are moved to root before their
     * folder row disappears.
     */
    @Query("UPDATE documents SET folderId = NULL WHERE folderId = :id") suspend fun detachFolder(id: Long)
    /** Deleting a folder never deletes its documents — they become root-level. */
    @Transaction
    suspend fun deleteFolder(f: FolderEntity) { detachFolder(f.id); deleteFolderRow(f.id) }

    /**
     * Most recently updated first, so rename and touch move a document to the top of this list.
     */
    @Query("SELECT * FROM documents ORDER BY updatedAt DESC") fun documents(): Flow<List<DocumentEntity>>
    @Query("SELECT * FROM documents ORDER BY updatedAt DESC") suspend fun documentsNow(): List<DocumentEntity>
    @Query("SELECT * FROM folders ORDER BY name") suspend fun foldersNow(): List<FolderEntity>
    /**
     * Substring match: "tax" finds "My tax return"; an empty q matches every document, and % or _
     * typed by the user act as wildcards.
     */
    @Query("SELECT * FROM documents WHERE name LIKE '%' || :q || '%' ORDER BY updatedAt DESC")
    fun search(q: String): Flow<List<DocumentEntity>>
    /**
     * SQLite returns 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM documents WHERE id = :id)") suspend fun documentExists(id: Long): Boolean
    @Insert suspend fun insertDocument(d: DocumentEntity): Long
    /**
     * Matches by primary key; returns 0 when no row with that id exists.
     */
    @Update suspend fun updateDocument(d: DocumentEntity): Int
    /**
     * Neither mark nor move changes updatedAt, so the list order stays the same; move with null
     * puts the document at root level.
     */
    @Query("UPDATE documents SET marked = :marked WHERE id = :id") suspend fun mark(id: Long, marked: Boolean)
    @Query("UPDATE documents SET folderId = :folder WHERE id = :id") suspend fun move(id: Long, folder: Long?)
    /**
     * The caller supplies the timestamp, which becomes the new updatedAt; returns 0 when the id is
     * unknown.
     */
    @Query("UPDATE documents SET name = :name, updatedAt = :time WHERE id = :id") suspend fun rename(id: Long, name: String, time: Long): Int
    /** Updates the document's modified time; returns the number of rows changed. */
    @Query("UPDATE documents SET updatedAt = :now WHERE id = :docId") suspend fun touch(docId: Long, now: Long): Int
    @Query("DELETE FROM documents WHERE id = :id") suspend fun deleteDocumentRow(id: Long)
    @Query("DELETE FROM pages WHERE documentId = :id") suspend fun deleteDocumentPages(id: Long)
    @Query("DELETE FROM document_tags WHERE documentId = :id") suspend fun deleteDocumentTags(id: Long)
    /**
     * Deletes pages first, then tag links, then the document row, all within one transaction.
     */
    @Transaction
    suspend fun deleteDocument(d: DocumentEntity) { deleteDocumentPages(d.id); deleteDocumentTags(d.id); deleteDocumentRow(d.id) }

    /**
     * Pages come back in ascending position order, which is the reading order of the document.
     */
    @Query("SELECT * FROM pages WHERE documentId = :docId ORDER BY position") fun pages(docId: Long): Flow<List<PageEntity>>
    @Query("SELECT * FROM pages WHERE documentId = :docId ORDER BY position") suspend fun pagesNow(docId: Long): List<PageEntity>
    @Query("SELECT COUNT(*) FROM pages WHERE documentId = :docId") suspend fun countPages(docId: Long): Int
    /**
     * Returns null when no page has this id.
     */
    @Query("SELECT * FROM pages WHERE id = :id") suspend fun pageNow(id: Long): PageEntity?
    /** Writes the OCR columns only while the page still has this image, filter and rotation; returns the rows changed. */
    @Query("UPDATE pages SET ocrText = :text, ocrScript = :script WHERE id = :id AND imagePath = :path AND filter = :filter AND rotation = :rotation")
    suspend fun updateOcr(id: Long, path: String, filter: String, rotation: Int, text: String?, script: String): Int
    /**
     * Returns the new row id generated for the page.
     */
    @Insert suspend fun insertPage(p: PageEntity): Long
    @Update suspend fun updatePage(p: PageEntity): Int
    @Delete suspend fun deletePage(p: PageEntity)

    /**
     * Skips pages whose OCR text is null or empty.
     */
    @Query("SELECT * FROM pages WHERE ocrText IS NOT NULL AND ocrText <> ''") fun savedOcrPages(): Flow<List<PageEntity>>

    @Query("SELECT * FROM tags ORDER BY name") fun allTags(): Flow<List<TagEntity>>
    @Insert suspend fun insertTag(t: TagEntity): Long
    @Update suspend fun updateTag(t: TagEntity): Int
    @Delete suspend fun deleteTag(t: TagEntity)
    @Query("SELECT * FROM tags WHERE documentId = :docId ORDER BY name") fun tags(docId: Long): Flow<List<TagEntity>>
    /** One-shot read of a document's tags. */
    @Query("SELECT * FROM tags WHERE documentId = :docId ORDER BY name") suspend fun tagsNow(docId: Long): List<TagEntity>

    /**
     * Newest scans first, by createdAt.
     */
    @Query("SELECT * FROM qr_scans ORDER BY createdAt DESC") fun qrScans(): Flow<List<QrEntity>>
    @Insert suspend fun insertQr(q: QrEntity): Long
    @Delete suspend fun deleteQr(q: QrEntity)

    /**
     * All links stored for one treeKey.
     */
    @Query("SELECT * FROM sync_links WHERE treeKey = :tree") suspend fun syncLinks(tree: String): List<SyncLinkEntity>
    /**
     * REPLACE overwrites any existing row with the same (treeKey, syncId) key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putSyncLink(link: SyncLinkEntity)
}
