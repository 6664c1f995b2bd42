/*
 * Maps paper names to portrait width and height in millimetres. Unknown names give A4, and Custom
 * clamps each side to 50–1000 mm, so 20 × 1200 becomes 50 × 1000.
 */
package io.quavomex.app.ui.settings

internal object PaperSize {
    val names = listOf("A4", "A5", "Letter", "Legal", "Custom")
    fun millimetres(
        name: String,
        width: Float = 210f,
        height: Float = 297f
    ): Pair<Float, Float> = when (name) {
        "A5" -> 148f to 210f
        "Letter" -> 215.9f to 279.4f
        "Legal" -> 215.9f to 355.6f
        "Custom" -> width.coerceIn(50f, 1000f) to height.coerceIn(50f, 1000f)
        else -> 210f to 297f
    }
}
