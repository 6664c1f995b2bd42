/*
 * Lists the library's four sort orders, each paired with the label shown for it.
 */
package io.quavomex.app.ui.library

internal enum class SortMode(val label: String) {
    NEWEST("Newest first"),
    NAME_AZ("Name A-Z"),
    NAME_ZA("Name Z-A"),
    OLDEST("Oldest first")
}
