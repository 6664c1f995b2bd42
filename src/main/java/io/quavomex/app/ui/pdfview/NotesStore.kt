/*
 * Keeps one JSON array of notes per PDF, in its own file. addNote reads the whole array, appends
 * the note and rewrites the file; notesForPage reads it and keeps only the notes whose origin
 * matches the page. Both are synchronized on the object, so two calls never interleave one file's
 * read and write. Every read and write passes through open and seal, and both leave the text as it
 * is when the password is empty.
 */
package io.quavomex.app.ui.pdfview

import android.content.Context
import android.util.Base64
import io.quavomex.app.util.AtomicOutput
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** A text note at a point of a page, in page points from its top left corner. */
internal data class PdfNote(val origin: String, val x: Float, val y: Float, val text: String, val page: Int)

/**
 * The notes of each PDF, one JSON file per [PdfSpec.key] in filesDir/pdf_notes. The notes of a PDF
 * opened with a password are sealed with AES-GCM under a key derived from that password.
 */
internal object NotesStore {
    private fun file(context: Context, name: String) = File(context.filesDir, "pdf_notes/$name.json")

    @Synchronized
    fun addNote(context: Context, name: String, password: CharArray, note: PdfNote) {
        // The note is found again only if name is the spec key that notesForPage reads with, and
        // origin is that spec's noteOrigin for the page.
        val notes = read(context, name, password).put(
            JSONObject().put("origin", note.origin).put("x", note.x.toDouble()).put("y", note.y.toDouble())
                .put("text", note.text).put("page", note.page),
        )
        AtomicOutput.write(file(context, name)) { it.writeText(seal(notes.toString(), name, password)) }
    }

    @Synchronized
    fun notesForPage(context: Context, source: PdfSource, page: Int): List<PdfNote> {
        val notes = read(context, source.spec.key, source.spec.password)
        return (0 until notes.length()).map { notes.getJSONObject(it) }
            .map { PdfNote(it.getString("origin"), it.getDouble("x").toFloat(), it.getDouble("y").toFloat(), it.getString("text"), it.getInt("page")) }
            .filter { it.origin == source.spec.noteOrigin(page) }
    }

    /**
     * A missing file gives an empty array. A wrong password or a changed file makes GCM decryption
     * throw instead.
     */
    private fun read(context: Context, name: String, password: CharArray): JSONArray =
        file(context, name).takeIf { it.isFile }?.let { JSONArray(open(it.readText(), name, password)) } ?: JSONArray()

    private fun cipher(mode: Int, name: String, password: CharArray, iv: ByteArray? = null): Cipher {
        // The salt is the name, the PDF's SHA-256 in hex, so the same password gives a different
        // key for each PDF.
        val secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password, name.toByteArray(), 10000, 256))
        val key = SecretKeySpec(secret.encoded, "AES")
        // For encryption no IV is passed, so init picks one, which seal then reads back.
        // Decryption passes the stored IV with a 128-bit tag.
        return Cipher.getInstance("AES/GCM/NoPadding").apply { if (iv == null) init(mode, key) else init(mode, key, GCMParameterSpec(128, iv)) }
    }

    private fun seal(text: String, name: String, password: CharArray): String {
        if (password.isEmpty()) return text
        val cipher = cipher(Cipher.ENCRYPT_MODE, name, password)
        // The text is stored as the base64 IV, a colon, then the base64 ciphertext with its tag.
        // Base64 holds no colon, so open can split on it.
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    private fun open(text: String, name: String, password: CharArray): String {
        if (password.isEmpty()) return text
        val (iv, body) = text.split(':')
        return String(cipher(Cipher.DECRYPT_MODE, name, password, Base64.decode(iv, Base64.NO_WRAP)).doFinal(Base64.decode(body, Base64.NO_WRAP)))
    }
}
