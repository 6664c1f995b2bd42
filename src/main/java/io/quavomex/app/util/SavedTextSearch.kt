/*
 * Searches saved text without regard to case: text and query are NFC-normalized and lowercased
 * with Locale.ROOT before comparing, and snippet cuts a window around the first match.
 */
package io.quavomex.app.util

import java.text.Normalizer
import java.util.Locale

object SavedTextSearch {
    fun normalize(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    fun matches(text: String, query: String) = query.isNotEmpty() && normalize(text).contains(normalize(query))

    fun snippet(text: String, query: String): String {
        val original = Normalizer.normalize(text, Normalizer.Form.NFC)
        val folded = normalize(original)
        // An absent query leaves match at 0, so the snippet then shows the start of the text.
        val match = folded.indexOf(normalize(query)).coerceAtLeast(0)
        val start = (match - 24).coerceAtLeast(0).coerceAtMost(original.length)
        val end = (match + query.length + 56).coerceAtMost(original.length)
        val prefix = if (start > 0) "…" else ""
        val suffix = if (end < original.length) "…" else ""
        return prefix + original.substring(start, end).replace(Regex("\\s+"), " ") + suffix
    }
}
