/*
 * Room database at version 4, with seven entity tables served through one data access object. get
 * creates a single shared instance under a lock. When an older file is opened, its migrations run
 * in sequence from 1 to 4.
 */
package io.quavomex.app.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        DocumentEntity::class,
        PageEntity::class,
        FolderEntity::class,
        TagEntity::class,
        DocumentTagCrossRef::class,
        QrEntity::class,
        SyncLinkEntity::class,
    ],
    version = 4,
)
abstract class QuavomexDb : RoomDatabase() {
    abstract fun dao(): LibraryDao

    companion object {
        /**
         * Volatile makes a built instance visible to other threads.
         */
        @Volatile private var instance: QuavomexDb? = null

        /** Lazily builds the single database instance with the full migration chain. */
        fun get(context: Context): QuavomexDb =
            instance ?: synchronized(this) {
                // The second null check stops two threads that both passed the first check from
                // each building a database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, QuavomexDb::class.java, "quavomex.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build().also { instance = it }
            }
    }
}
