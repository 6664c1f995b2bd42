/*
 * Escapes the five XML special characters as entities, keeps tab, LF, CR and the XML 1.0 character
 * ranges, and turns anything else into U+FFFD.
 */
package io.quavomex.app.util

/** XML 1.0 text/attribute escaper; characters not allowed in XML 1.0 become U+FFFD. */
internal object XmlText {
    fun escape(value: String): String = buildString {
        var offset = 0
        while (offset < value.length) {
            // Steps by code point, so a surrogate pair stays whole, while a lone surrogate falls
            // to else.
            val code = Character.codePointAt(value, offset)
            offset += Character.charCount(code)
            when (code) {
                '&'.code -> append("&amp;"); '<'.code -> append("&lt;"); '>'.code -> append("&gt;")
                '"'.code -> append("&quot;"); '\''.code -> append("&apos;")
                0x09, 0x0A, 0x0D -> appendCodePoint(code)
                in 0x20..0xD7FF, in 0xE000..0xFFFD, in 0x10000..0x10FFFF -> appendCodePoint(code)
                else -> append('\uFFFD')
            }
        }
    }
}
