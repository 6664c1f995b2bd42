package io.quavomex.app.util

class CaptureStability(
    private val threshold: Float = 0.35f,
    private val durationMillis: Long = 1_000,
) {
    private var since: Long? = null

    // Returns true once motion has stayed at or below the threshold for durationMillis.
    fun update(motion: Float, timeMillis: Long): Boolean {
        // NaN or infinite motion restarts the wait.
        if (motion.isInfinite() || motion.isNaN() || motion > threshold) {
            since = null
            return false
        }
        // The first calm sample starts timing: calm samples at 0 and 1000 ms return true.
        val start = since ?: timeMillis.also { since = it }
        return timeMillis - start >= durationMillis
    }

    fun reset() { since = null }
}
