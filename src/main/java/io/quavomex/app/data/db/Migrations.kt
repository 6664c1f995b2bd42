package io.quavomex.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v2 — QR scan history table. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS keeps the step harmless when the table is already present.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `qr_scans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                "NOT NULL, `value` TEXT NOT NULL, `format` TEXT NOT NULL, `createdAt` INTEGER " +
                "NOT NULL)"
        )
    }
}

/** v3 — OCR script tag per page, existing rows default to "Latin". */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a DEFAULT to add a NOT NULL column, so existing page rows all get 'Latin'.
        db.execSQL("ALTER TABLE pages ADD COLUMN ocrScript TEXT NOT NULL DEFAULT 'Latin'")
    }
}

/** v4 — sync links: one row per (treeKey, syncId). */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Because the key is composite, putSyncLink's REPLACE overwrites the row for the same tree
        // and sync id.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS sync_links (treeKey TEXT NOT NULL, syncId TEXT NOT NULL, " +
                "documentId INTEGER, baseRevision TEXT, baseContent TEXT, " +
                "PRIMARY KEY(treeKey,syncId))"
        )
    }
}
