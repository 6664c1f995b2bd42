package io.quavomex.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The documentId index keeps per-document page queries and cascading deletes from scanning the
 * whole table.
 */
@Entity(
    tableName = "pages",
    foreignKeys = [ForeignKey(DocumentEntity::class, ["id"], ["documentId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("documentId")],
)
/**
 * position is not unique, so pages sharing a value have no fixed order.
 */
data class PageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val documentId: Long,
    val position: Int,         // ordering within the document
    val imagePath: String,     // page image file
    val filter: String = "original",
    val rotation: Int = 0,
    /** cached OCR text, null when none is stored */
    val ocrText: String? = null,
    /** OCR script this text came from. Default "Latin" mirrors the migration 2→3 backfill. */
    val ocrScript: String = "Latin",
)
