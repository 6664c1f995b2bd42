/*
 * Finds a bright page-shaped quadrilateral in an image using plain pixel arithmetic. detect
 * shrinks the bitmap so its longer side is at most 288 pixels, converts it to integer luminance
 * and hands the grid to detectLuminance. detectLuminance picks a threshold by Otsu's method, keeps
 * the largest bright 4-connected region, and takes that region's extreme pixels along the two
 * diagonals as corners. Tracker smooths successive results and reports when the corners have held
 * still. area supplies the shoelace area used to reject tiny quads.
 */
package io.quavomex.app.util

import android.graphics.Bitmap
import android.graphics.PointF

/** Detects the page quadrilateral in a bitmap without ML/OpenCV. */
object EdgeDetect {
    private const val SAMPLE_LONG_SIDE = 288
    private const val MIN_COMPONENT_FRACTION = 0.12

    /** Four corners normalised to 0..1 (TL, TR, BR, BL), or null if no clear page found. */
    fun detect(source: Bitmap): List<PointF>? {
        // Never upscales: a 4000x3000 bitmap gives scale 0.072, so w=288 and h=216, while smaller
        // images keep their size, with each side at least 8.
        val scale = minOf(1f, SAMPLE_LONG_SIDE.toFloat() / maxOf(source.width, source.height))
        val w = maxOf(8, (source.width * scale).toInt())
        val h = maxOf(8, (source.height * scale).toInt())
        val s = if (scale < 1f) Bitmap.createScaledBitmap(source, w, h, true) else source
        val px = IntArray(w * h)
        s.getPixels(px, 0, w, 0, 0, w, h)
        // Only the scaled copy is recycled; the caller's bitmap is left untouched.
        if (s !== source) s.recycle()
        // The integer weights sum to 1000, so each luminance stays within 0..255.
        val lum = IntArray(w * h) { i ->
            val p = px[i]
            ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        }
        return detectLuminance(lum, w, h)
    }

    /** Pure detection on a luminance grid (Otsu threshold + largest component + extremes). */
    fun detectLuminance(lum: IntArray, width: Int, height: Int): List<PointF>? {
        val total = width * height
        // Returns null for a grid of fewer than 64 cells or one whose array length does not match
        // width times height.
        if (lum.size != total || total < 64) return null

        val hist = IntArray(256)
        lum.forEach { hist[it.coerceIn(0, 255)]++ }
        var sum = 0L
        for (t in 0..255) sum += t.toLong() * hist[t]
        var sumB = 0L; var wB = 0L; var maxVar = 0.0; var sep = 0.0; var threshold = 127
        // Values at or below t form the background class and values above it the foreground; the t
        // with the largest between-class variance wins, and strict > keeps the lowest t on ties.
        // sep records the foreground mean minus the background mean.
        for (t in 0..255) {
            wB += hist[t]
            if (wB == 0L) continue
            val wF = total - wB
            if (wF == 0L) break
            sumB += t.toLong() * hist[t]
            val mB = sumB.toDouble() / wB
            val mF = (sum - sumB).toDouble() / wF
            val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (between > maxVar) { maxVar = between; sep = mF - mB; threshold = t }
        }
        // Require enough contrast between page and background.
        if (sep < 10.0) return null

        // Foreground means brighter than the threshold, so a page darker than its surroundings is
        // not found.
        val fg = BooleanArray(total) { lum[it] > threshold }
        // Largest connected component (4-connectivity) via BFS.
        val labels = IntArray(total) { -1 }
        // Pixels are labelled before they are enqueued, so each one enters the queue at most once
        // and total slots suffice.
        val queue = IntArray(total)
        var bestLabel = -1; var bestSize = 0; var label = 0
        for (seed in 0 until total) {
            if (!fg[seed] || labels[seed] != -1) continue
            var head = 0; var tail = 0; queue[tail++] = seed; labels[seed] = label; var size = 0
            while (head < tail) {
                val p = queue[head++]; size++
                val x = p % width; val y = p / width
                if (x > 0 && fg[p - 1] && labels[p - 1] == -1) { labels[p - 1] = label; queue[tail++] = p - 1 }
                if (x < width - 1 && fg[p + 1] && labels[p + 1] == -1) { labels[p + 1] = label; queue[tail++] = p + 1 }
                if (y > 0 && fg[p - width] && labels[p - width] == -1) { labels[p - width] = label; queue[tail++] = p - width }
                if (y < height - 1 && fg[p + width] && labels[p + width] == -1) { labels[p + width] = label; queue[tail++] = p + width }
            }
            if (size > bestSize) { bestSize = size; bestLabel = label }
            label++
        }
        // The winning region must cover at least 12% of the sampled pixels.
        if (bestLabel == -1 || bestSize < total * MIN_COMPONENT_FRACTION) return null

        // Quadrilateral corners via extremes of x+y and x-y over the largest component.
        var tlV = Int.MAX_VALUE; var tl = 0
        var brV = Int.MIN_VALUE; var br = 0
        var trV = Int.MIN_VALUE; var tr = 0
        var blV = Int.MAX_VALUE; var bl = 0
        // Minimum x+y gives top-left, maximum x+y bottom-right, maximum x−y top-right and minimum
        // x−y bottom-left; on ties the first pixel in row-major order is kept.
        for (p in 0 until total) {
            if (labels[p] != bestLabel) continue
            val x = p % width; val y = p / width
            val sm = x + y; val df = x - y
            if (sm < tlV) { tlV = sm; tl = p }
            if (sm > brV) { brV = sm; br = p }
            if (df > trV) { trV = df; tr = p }
            if (df < blV) { blV = df; bl = p }
        }
        // Corners are pixel centres scaled to 0..1; for example, column 0 of a 288-wide grid maps
        // to 0.5/288.
        fun norm(p: Int) = PointF((p % width + 0.5f) / width, (p / width + 0.5f) / height)
        val quad = listOf(norm(tl), norm(tr), norm(br), norm(bl))
        // Equal extremes mean every pixel of the region lies on one diagonal line, which gives a
        // degenerate quad.
        if (tlV == brV || trV == blV) return null
        // Area is in normalised units, so 0.12 is 12% of the frame.
        return if (area(quad) < 0.12) null else quad // reject implausibly tiny / sliver quads
    }

    /**
     * Temporal stability tracker: reports steady once every corner of the quad has stayed
     * within [spreadLimit] across the last [window] frames. Pass null when no quad was found.
     */
    class Tracker(private val window: Int = 6, private val spreadLimit: Float = 0.03f) {
        /**
         * Holds at most window quads, oldest first.
         */
        private val recent = ArrayDeque<List<PointF>>()
        var last: List<PointF>? = null; private set
        var steady: Boolean = false; private set

        fun accept(quad: List<PointF>?): Boolean {
            // Any miss clears the history, so steady needs window consecutive detections.
            if (quad == null || quad.size != 4) { recent.clear(); last = null; steady = false; return false }
            recent.addLast(quad)
            while (recent.size > window) recent.removeFirst()
            // Anchor the suggestion to the temporal mean quad.
            last = (0 until 4).map { i ->
                PointF(recent.map { it[i].x }.average().toFloat(), recent.map { it[i].y }.average().toFloat())
            }
            // With the defaults, steady needs six stored quads in which every corner's x range and
            // y range are each under 0.03.
            steady = recent.size >= window && (0 until 4).all { i ->
                recent.map { it[i].x }.let { it.max() - it.min() < spreadLimit } &&
                    recent.map { it[i].y }.let { it.max() - it.min() < spreadLimit }
            }
            return steady
        }
    }

    /**
     * Shoelace formula over the corners in list order; the absolute value makes the result
     * independent of winding direction.
     */
    fun area(quad: List<PointF>): Float {
        var a = 0f
        for (i in quad.indices) {
            val p = quad[i]; val n = quad[(i + 1) % quad.size]
            a += p.x * n.y - n.x * p.y
        }
        return kotlin.math.abs(a) / 2f
    }
}
