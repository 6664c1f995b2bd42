/*
 * Room row naming a tag attached to one document.
 */
package io.quavomex.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a document cascades to delete its tags.
 */
@Entity(tableName = "tags", foreignKeys = [ForeignKey(DocumentEntity::class, ["id"], ["documentId"], onDelete = ForeignKey.CASCADE)])
data class TagEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String, val documentId: Long)
