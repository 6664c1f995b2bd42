/*
 * Limits the number of pages in a capture session, using a setting given as text.
 */
package io.quavomex.app.util

object CaptureSession {
    /**
     * A null or non-numeric value gives 1000, "1" becomes 2, and "5000" becomes 1000.
     */
    fun limit(value: String?): Int = value?.toIntOrNull()?.coerceIn(2, 1000) ?: 1000

    fun canCapture(savedPages: Int, value: String?): Boolean = savedPages in 0 until limit(value)
}
