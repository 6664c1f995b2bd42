package io.quavomex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both timestamps default to creation time, and updatedAt sets the newest-first order of every
 * document list.
 */
@Entity(tableName = "documents")
data class DocumentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val folderId: Long? = null,
    val marked: Boolean = false,
    /** path to the document's PDF, null if there is none */
    val pdfPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
