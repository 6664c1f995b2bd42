package io.quavomex.app.data.db

import androidx.room.Entity

/** Links a tag to a document; one row per (documentId, tagId). */
@Entity(tableName = "document_tags", primaryKeys = ["documentId", "tagId"])
data class DocumentTagCrossRef(val documentId: Long, val tagId: Long)
