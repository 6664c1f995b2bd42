package io.quavomex.app.util

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Small, app-scoped file-sync seam.  Files are exposed as entries carrying
 * a name, a transport token and a byte size.
 */
interface SyncTransport {
    /**
     * As a data class, equality compares name, token and bytes together.
     */
    data class Entry(val name: String, val token: String, val bytes: Long)

    /** Returns the files in the transport scope. */
    suspend fun list(): List<Entry>

    /** Opens [entry] and passes its stream to [consume]. */
    suspend fun read(entry: Entry, consume: (InputStream) -> Unit)

    /** Uploads [source] as [name] and returns the created entry. */
    @Throws(FileNotFoundException::class)
    suspend fun create(name: String, mime: String, source: File): Entry

    /** Removes an entry created by [create]. */
    @Throws(FileNotFoundException::class)
    suspend fun removeCreated(entry: Entry)
}
