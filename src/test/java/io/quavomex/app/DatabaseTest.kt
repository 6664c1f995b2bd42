package io.quavomex.app

import android.database.sqlite.SQLiteDatabase
import io.quavomex.app.data.db.QrEntity
import io.quavomex.app.data.db.QuavomexDb
import io.quavomex.app.data.db.SyncLinkEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Before fun reset() = resetSingletons()

    @Test
    fun migrationsFromVersionOneKeepRows() = runBlocking {
        val file = appContext.getDatabasePath("quavomex.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `folderId` INTEGER, `marked` INTEGER NOT NULL, `pdfPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE TABLE `pages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `imagePath` TEXT NOT NULL, `filter` TEXT NOT NULL, `rotation` INTEGER NOT NULL, `ocrText` TEXT, FOREIGN KEY(`documentId`) REFERENCES `documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_pages_documentId` ON `pages` (`documentId`)",
                "CREATE TABLE `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
                "CREATE TABLE `tags` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `documentId` INTEGER NOT NULL, FOREIGN KEY(`documentId`) REFERENCES `documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `document_tags` (`documentId` INTEGER NOT NULL, `tagId` INTEGER NOT NULL, PRIMARY KEY(`documentId`, `tagId`))",
                "INSERT INTO documents VALUES (1, 'Invoice', NULL, 0, NULL, 5, 6)",
                "INSERT INTO pages VALUES (1, 1, 0, '/p.jpg', 'original', 90, 'total')",
            ).forEach(db::execSQL)
            db.version = 1
        }
        val dao = QuavomexDb.get(appContext).dao()
        assertEquals(listOf("Invoice"), dao.documentsNow().map { it.name })
        val page = dao.pagesNow(1).single()
        assertEquals(listOf("total", "Latin", "90"), listOf(page.ocrText, page.ocrScript, "${page.rotation}"))
        dao.insertQr(QrEntity(value = "https://example.org", format = "QR_CODE"))
        assertEquals("https://example.org", dao.qrScans().first().single().value)
        dao.putSyncLink(SyncLinkEntity("tree", "sync-1", 1))
        assertEquals(1L, dao.syncLinks("tree").single().documentId)
        QuavomexDb.get(appContext).close()
    }
}
