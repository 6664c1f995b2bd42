package io.quavomex.app.util

import android.graphics.PointF
import java.util.concurrent.ConcurrentHashMap

/** Pending corner suggestions keyed by page id; process-lifetime map. */
object EdgeSuggestions {
    private val pending = ConcurrentHashMap<Long, List<PointF>>()
    fun put(pageId: Long, corners: List<PointF>) { pending[pageId] = corners }
    fun peek(pageId: Long): List<PointF>? = pending[pageId]
    /**
     * Removes the entry so a suggestion is consumed once; peek leaves it in place.
     */
    fun take(pageId: Long): List<PointF>? = pending.remove(pageId)
}
