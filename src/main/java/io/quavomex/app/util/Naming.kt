/*
 * Fills a filename template with current-time fields and a caller tag, replaces characters
 * filenames reject, and falls back to a timestamped name when nothing remains.
 */
package io.quavomex.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Filename helper (used for saved documents and exported files). Expands the
 * {DATE} {TIME} {YEAR} {MONTH} {DAY} {HOUR} {MINUTE} {SECOND} {TAG} template.
 */
object Naming {
    fun applyTemplate(template: String, tag: String = ""): String {
        // One Date feeds every token, so all fields describe the same instant.
        val now = Date()
        var s = template
            .replace("{DATE}", SimpleDateFormat("yyyyMMdd", Locale.US).format(now))
            .replace("{TIME}", SimpleDateFormat("HHmmss", Locale.US).format(now))
            .replace("{YEAR}", SimpleDateFormat("yyyy", Locale.US).format(now))
            .replace("{MONTH}", SimpleDateFormat("MM", Locale.US).format(now))
            .replace("{DAY}", SimpleDateFormat("dd", Locale.US).format(now))
            .replace("{HOUR}", SimpleDateFormat("HH", Locale.US).format(now))
            .replace("{MINUTE}", SimpleDateFormat("mm", Locale.US).format(now))
            .replace("{SECOND}", SimpleDateFormat("ss", Locale.US).format(now))
            .replace("{TAG}", tag)
        // Each of \ / : * ? " < > | becomes an underscore, e.g. "a/b:c" gives "a_b_c".
        s = s.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // A template of just "{TAG}" with an empty tag lands here.
        if (s.isBlank()) s = "Scan ${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)}"
        return s
    }
}
