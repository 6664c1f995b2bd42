package io.quavomex.app.ui.pdfview

import java.io.File
import java.security.MessageDigest

/**
 * What an opened PDF is known by: the SHA-256 of its bytes, so its notes follow its content
 * rather than its file name, and the password it was opened with, which seals those notes.
 */
internal class PdfSpec(val key: String, val password: CharArray) {
    /** The place a note on the given page belongs to. */
    fun noteOrigin(page: Int): String = "$key#$page"

    companion object {
        fun of(file: File, password: String): PdfSpec {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) }
            }
            return PdfSpec(digest.digest().joinToString("") { "%02x".format(it) }, password.toCharArray())
        }
    }
}
