/*
 * Room row recording one scanned code's value, format and creation time.
 */
package io.quavomex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Default id 0 lets Room generate the key.
 */
@Entity(tableName = "qr_scans")
data class QrEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val value: String, val format: String, val createdAt: Long = System.currentTimeMillis())
