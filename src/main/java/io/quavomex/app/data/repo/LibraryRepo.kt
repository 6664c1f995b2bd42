/*
 * Keeps the library's database rows and the app-owned files made from them in step, with the DAO's
 * Flows for observers and suspend calls for changes. Page images live under
 * filesDir/pages/<docId>/p<pageId>.jpg. Deletes commit the row change in a Room transaction first
 * and only then remove files. Imports copy the source to a temp file, check it, and insert the row
 * and final file inside one transaction. Captures read settings, filter and scale a bitmap, and
 * save it through the same import path, then may copy it to the gallery and run OCR.
 */
package io.quavomex.app.data.repo

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.room.withTransaction
import io.quavomex.app.data.db.DocumentEntity
import io.quavomex.app.data.db.FolderEntity
import io.quavomex.app.data.db.LibraryDao
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.db.QuavomexDb
import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.data.db.SyncLinkEntity
import io.quavomex.app.data.db.TagEntity
import io.quavomex.app.ocr.OcrTool
import io.quavomex.app.pdf.Filters
import io.quavomex.app.pdf.PdfTool
import io.quavomex.app.ui.settings.KEY_AUTO_OCR
import io.quavomex.app.ui.settings.KEY_BATCH_FILTER
import io.quavomex.app.ui.settings.KEY_SAVE_ALBUM
import io.quavomex.app.ui.settings.KEY_SCAN_QUALITY
import io.quavomex.app.ui.settings.KEY_SINGLE_FILTER
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.data.repo.createFolder as createCheckedFolder
import io.quavomex.app.data.repo.deletePage as deletePageRow
import io.quavomex.app.data.repo.moveDocuments as moveCheckedDocuments
import io.quavomex.app.data.repo.reorderPages as reorderCheckedPages
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The database defaults to QuavomexDb.get(context) unless a caller passes one in.
 */
class LibraryRepo(
  internal val context: Context,
  internal val database: QuavomexDb = QuavomexDb.get(context)
) {

  internal val dao = database.dao()
  /**
   * These Flows are taken from the DAO once, when the repo is built, and shared by all its
   * collectors.
   */
  val documents: Flow<List<DocumentEntity>> = dao.documents()
  val folders: Flow<List<FolderEntity>> = dao.folders()
  val allTags: Flow<List<TagEntity>> = dao.allTags()
  val savedOcrPages: Flow<List<PageEntity>> = dao.savedOcrPages()

  /**
   * Lets callers group several repo calls so that they commit or roll back together.
   */
  suspend fun <T> transaction(block: suspend () -> T): T = database.withTransaction { block() }

  suspend fun syncLinks(tree: String): List<SyncLinkEntity> = dao.syncLinks(tree)

  suspend fun putSyncLink(link: SyncLinkEntity) { dao.putSyncLink(link) }

  suspend fun deleteRecordOnly(document: DocumentEntity) { dao.deleteDocument(document) }

  /**
   * Deletes the whole per-document folder without touching any row. That folder holds page images
   * and any source.pdf copied in by restoreDocumentMetadata.
   */
  fun removePageDirectory(docId: Long) {
    File(context.filesDir, "pages/$docId").deleteRecursively()
  }

  fun pages(docId: Long): Flow<List<PageEntity>> = dao.pages(docId)
  fun tags(docId: Long): Flow<List<TagEntity>> = dao.tags(docId)
  fun search(q: String): Flow<List<DocumentEntity>> = dao.search(q)

  suspend fun createDocument(name: String): Long = dao.insertDocument(DocumentEntity(name = name))

  suspend fun renameDocument(doc: DocumentEntity, name: String) {
    // A blank name fails; for example "  Receipts " is stored as "Receipts". A row count other
    // than 1 means no row has that id.
    val clean = name.trim()
    require(clean.isNotEmpty()) { "Enter a name." }
    require(dao.rename(doc.id, clean, System.currentTimeMillis()) == 1) { "Document was deleted" }
  }

  /** Removes the document from the library, then every app-owned artifact derived from it. */
  suspend fun deleteDocument(doc: DocumentEntity) {
    withContext(Dispatchers.IO) {
      val removed = database.withTransaction {
        // Reads the stored row inside the transaction. If the row is already gone it returns null,
        // and no rows or files are touched.
        val current = dao.documentsNow().firstOrNull { it.id == doc.id } ?: return@withTransaction null
        val pages = dao.pagesNow(current.id)
        dao.deleteDocument(current)
        current to pages
      }
      // Files are deleted only after the transaction commits, so a rollback never leaves rows
      // pointing at missing images. The result of each File.delete is not checked.
      if (removed != null) {
        val (current, pages) = removed
        pages.forEach { File(it.imagePath).delete() }
        // The PDF path is deleted on its own because it may point outside the pages folder.
        current.pdfPath?.let { File(it).delete() }
        removePageDirectory(current.id)
        File(context.cacheDir, "share/documents/${current.id}").deleteRecursively()
        File(context.filesDir, "exports/${current.id}").deleteRecursively()
      }
    }
  }

  suspend fun setMarked(doc: DocumentEntity, marked: Boolean) { dao.mark(doc.id, marked) }

  suspend fun moveToFolder(doc: DocumentEntity, folderId: Long?) {
    // Moving one document is a one-element set move.
    moveDocuments(setOf(doc.id), folderId)
  }

  suspend fun moveDocuments(documentIds: Set<Long>, folderId: Long?) {
    database.withTransaction { moveCheckedDocuments(documentIds, folderId) }
  }

  suspend fun addPage(docId: Long, imageUri: Uri) { appendPage(docId, imageUri) }

  /** Copies the image into a temporary file, checks its size, then stores the page in a transaction. */
  private suspend fun appendPage(docId: Long, imageUri: Uri): PageEntity = withContext(Dispatchers.IO) {
    val temp = File.createTempFile("import_", ".jpg", context.cacheDir)
    var out: File? = null
    try {
        (context.contentResolver.openInputStream(imageUri) ?: error("Cannot read image")).use { input ->
            temp.outputStream().use { file ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var bytes = 0L
                // Copies in buffer-sized chunks, checks for cancellation on every chunk, and stops
                // once the running total passes 209,715,200 bytes.
                while (true) {
                  currentCoroutineContext().ensureActive()
                  val count = input.read(buffer); if (count < 0) break
                  bytes += count
                  require(bytes <= 209_715_200L) { "Image exceeds 200 MB import limit" }
                  file.write(buffer, 0, count)
                }
            }
        }
        // A bounds-only decode reads the dimensions without allocating pixels. Width and height
        // stay at 0 or below when the file is not a decodable image.
        BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(temp.path, this)
            // The Long product avoids Int overflow: 50000×50000 would wrap. A 12000×9000 image
            // (108,000,000 pixels) is rejected.
            require(outWidth > 0 && outHeight > 0 && outWidth.toLong() * outHeight <= 100_000_000L) { "Unsupported image or image exceeds 100 megapixels" }
        }
        currentCoroutineContext().ensureActive()
        return@withContext database.withTransaction {
            val now = System.currentTimeMillis()
            // A row count of 0 means the document was deleted, and the check throws, which rolls
            // the transaction back.
            check(dao.touch(docId, now) == 1) { "Document was deleted" }
            // The new page's position is the current page count, so a document with 3 pages gets
            // position 3.
            val page = PageEntity(documentId = docId, position = dao.countPages(docId), imagePath = "")
            // The row is inserted first with an empty path, so its generated id can name the file
            // p<id>.jpg. The path is filled in afterwards by updatePage.
            val id = dao.insertPage(page)
            val dir = File(context.filesDir, "pages/$docId").apply { mkdirs() }
            // The target is recorded before the copy, so the catch can remove a partly written
            // file. overwrite = false makes the copy throw if the file already exists.
            val target = File(dir, "p$id.jpg"); out = target
            temp.copyTo(target, overwrite = false)
            page.copy(id = id, imagePath = target.path).also { dao.updatePage(it) }
        }
    } catch (error: Exception) { out?.delete(); throw error }
    finally { temp.delete() }
  }

  /**
   * Applies the configured filter and size cap, then saves through appendPage.
   * Automatic OCR failures are logged instead of thrown.
   */
  suspend fun addCapturedPage(docId: Long, imageUri: Uri, batch: Boolean) { capturePage(docId, imageUri, batch) }

  internal suspend fun capturePage(docId: Long, imageUri: Uri, batch: Boolean): PageEntity = withContext(Dispatchers.IO) {
    // Settings are read once, so every choice below uses the same snapshot.
    val prefs = context.settingsStore.data.first()
    val filterKey = if (batch) KEY_BATCH_FILTER else KEY_SINGLE_FILTER
    val filter = prefs[filterKey] ?: "original"
    // The quality is matched by label and falls back to HIGH when the setting is missing or
    // unknown.
    val quality = PdfTool.Quality.entries.firstOrNull { it.label == prefs[KEY_SCAN_QUALITY] } ?: PdfTool.Quality.HIGH
    val temp = File(context.cacheDir, "capture_${System.nanoTime()}.jpg")
    // Collects every bitmap made here so that finally recycles them even when a later step throws.
    val created = linkedSetOf<Bitmap>()
    try {
      val bitmap = ImageDecode.read(context, imageUri, quality.maxDim).also(created::add)
      val enhanced = Filters.apply(bitmap, filter, 0f, 1f).also(created::add)
      // With maxDim 2000, a 4000×3000 bitmap gets scale 0.5 and becomes 2000×1500. Smaller images
      // keep scale 1 and are reused as they are.
      val scale = minOf(1f, quality.maxDim.toFloat() / maxOf(enhanced.width, enhanced.height))
      val scaled = if (scale < 1f) {
        // coerceAtLeast(1) keeps very thin images valid: a height of 1 scaled by 0.2 would
        // otherwise become 0.
        Bitmap.createScaledBitmap(enhanced, (enhanced.width * scale).toInt().coerceAtLeast(1), (enhanced.height * scale).toInt().coerceAtLeast(1), true)
      } else enhanced
      created.add(scaled)
      temp.outputStream().use { require(scaled.compress(Bitmap.CompressFormat.JPEG, quality.jpeg, it)) { "Cannot save captured page" } }
      // appendPage copies the temp JPEG into the pages folder, so the temp file can be deleted in
      // finally.
      val page = appendPage(docId, Uri.fromFile(temp))
      // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29). The page is already
      // stored when this block runs, so a gallery error still propagates to the caller.
      if (prefs[KEY_SAVE_ALBUM] == "yes" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // IS_PENDING 1 hides the entry until its bytes are written. It is cleared to 0 afterwards,
        // and a failed write deletes the entry and rethrows.
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "Quavomex_${System.currentTimeMillis()}.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Quavomex"); put(MediaStore.Images.Media.IS_PENDING, 1) }
        val insertedUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("Cannot create gallery image")
        try {
            context.contentResolver.openOutputStream(insertedUri)?.use { output -> temp.inputStream().use { it.copyTo(output) } } ?: error("Cannot write gallery image")
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); context.contentResolver.update(insertedUri, values, null, null)
        } catch (error: Exception) { context.contentResolver.delete(insertedUri, null, null); throw error }
      }
      if (prefs[KEY_AUTO_OCR] == "yes") {
        try {
          setPageOcr(page, OcrTool.recognize(context, page))
        } catch (error: Exception) {
          // Cancellation is rethrown so the coroutine still stops; any other OCR error only logs a
          // warning and the page is still returned.
          if (error is CancellationException) throw error
          Log.w("Quavomex", "Automatic OCR unavailable; retry from the OCR screen", error)
        }
      }
      return@withContext page
    } finally {
      // The isRecycled check skips bitmaps already recycled, including one added twice.
      created.forEach { if (!it.isRecycled) it.recycle() }
      temp.delete()
    }
  }

  suspend fun reorderPages(pages: List<PageEntity>) {
    database.withTransaction { reorderCheckedPages(pages) }
  }

  /** Removes the page row before deleting its image file. */
  suspend fun deletePage(page: PageEntity) {
    withContext(Dispatchers.IO) {
      // The returned row is the page that was removed, or null. Its image is deleted only after
      // the commit, and only when a row was removed.
      val removed = database.withTransaction { deletePageRow(page) }
      removed?.let { File(it.imagePath).delete() }
    }
  }

  suspend fun updatePageFilter(page: PageEntity, filter: String, rotation: Int) { dao.updatePage(page.copy(filter = filter, rotation = rotation)) }

  /**
   * Returns false, leaving the old image untouched, when the parent folder cannot exist or
   * compression fails. The page row is not changed.
   */
  suspend fun replacePageBitmap(page: PageEntity, bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
    val old = File(page.imagePath)
    old.parentFile?.let { parent ->
        val parentExists = if (parent.exists()) parent.isDirectory else parent.mkdirs()
        if (!parentExists) return@withContext false
    }
    // Writing to a .tmp file first means a failed compress never truncates the current image.
    val temp = File(old.path + ".tmp")
    if (!temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, PdfTool.Quality.HIGH.jpeg, it) }) {
        temp.delete()
        return@withContext false
    }
    // When renameTo returns false, the bytes are copied over the old file instead.
    if (!temp.renameTo(old)) {
        old.outputStream().use { out -> temp.inputStream().use { it.copyTo(out) } }
        temp.delete()
    }
    return@withContext true
  }

  /** Restores a page's filter, rotation and OCR fields. */
  suspend fun restorePageMetadata(page: PageEntity, filter: String, rotation: Int, text: String?, script: String) {
    dao.updatePage(page.copy(filter = filter, rotation = rotation, ocrText = text, ocrScript = script))
  }

  suspend fun restoreDocumentMetadata(id: Long, created: Long, updated: Long, pdf: File?) {
    // first throws NoSuchElementException if the document no longer exists.
    val doc = dao.documentsNow().first { it.id == id }
    var path: String? = null
    // A null pdf clears pdfPath. Otherwise the file is copied to pages/<id>/source.pdf, replacing
    // any earlier copy.
    if (pdf != null) {
        val target = File(File(context.filesDir, "pages/$id").apply { mkdirs() }, "source.pdf")
        pdf.copyTo(target, overwrite = true)
        path = target.path
    }
    dao.updateDocument(doc.copy(pdfPath = path, createdAt = created, updatedAt = updated))
  }

  suspend fun setPageOcr(page: PageEntity, text: String, script: String = "Latin") {
    // Passes the page's image path, filter and rotation together with the text. Any count other
    // than 1 is reported as the page having changed during recognition.
    val updated = dao.updateOcr(page.id, page.imagePath, page.filter, page.rotation, text, script)
    require(updated == 1) { "Page changed while recognizing text. Retry OCR." }
  }

  /** Stores the PDF path on the current record of the document. */
  suspend fun setPdfPath(doc: DocumentEntity, path: String) {
    // Copies onto the live row so that fields changed since doc was read are kept.
    val live = dao.documentsNow().firstOrNull { it.id == doc.id } ?: error("Document was deleted")
    dao.updateDocument(live.copy(pdfPath = path, updatedAt = System.currentTimeMillis()))
  }

  suspend fun createFolder(name: String): Long = database.withTransaction { createCheckedFolder(name) }

  suspend fun renameFolder(f: FolderEntity, name: String) {
    // The arguments are in the order (name, folder), which does not match this member, so this
    // call goes to the imported package-level function.
    database.withTransaction { renameFolder(name, f) }
  }

  suspend fun renameTag(t: TagEntity, name: String) {
    // Like renameFolder, the (name, tag) argument order calls the package-level function inside a
    // transaction.
    database.withTransaction { renameTag(name, t) }
  }
  suspend fun deleteFolder(f: FolderEntity) { dao.deleteFolder(f) }

  suspend fun addTag(docId: Long, name: String): Long = database.withTransaction {
    // The (name, docId) argument order calls the package-level addTag, and its Long result is
    // returned.
    addTag(name, docId)
  }

  suspend fun removeTag(t: TagEntity) { dao.deleteTag(t) }

  suspend fun pagesNow(docId: Long): List<PageEntity> = dao.pagesNow(docId)

  /**
   * Decodes the full image on the caller's thread and returns null when the file is missing or
   * cannot be decoded.
   */
  fun pageBitmap(page: PageEntity): Bitmap? = BitmapFactory.decodeFile(page.imagePath)
  suspend fun documentsNow(): List<DocumentEntity> = dao.documentsNow()
  suspend fun foldersNow(): List<FolderEntity> = dao.foldersNow()
  suspend fun tagsNow(docId: Long): List<TagEntity> = dao.tagsNow(docId)
  fun qrScans(): Flow<List<QrEntity>> = dao.qrScans()
  /**
   * Returns the row id from insertQr.
   */
  suspend fun insertQrScan(value: String, format: String): Long = dao.insertQr(QrEntity(value = value, format = format))
  suspend fun deleteQrScan(q: QrEntity) { dao.deleteQr(q) }
}
