package io.quavomex.app.data.db

import androidx.room.Entity

/** Keyed by (treeKey, syncId). */
@Entity(tableName = "sync_links", primaryKeys = ["treeKey", "syncId"])
data class SyncLinkEntity(
    val treeKey: String,
    val syncId: String,
    val documentId: Long?,
    val baseRevision: String? = null,
    val baseContent: String? = null,
)
