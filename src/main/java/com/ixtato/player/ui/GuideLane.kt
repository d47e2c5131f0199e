package com.ixtato.player.ui

import com.ixtato.player.data.Programme

/**
 * Guide overview lane with merged blocks.
 *
 * A run of consecutive slots that are all too narrow for text and all on the same
 * side of now collapses to one block, and only [GuideLane.Block.first] of them is
 * the block's head. Mixing past with future never merges. Titles show from
 * [TINY_DP], the time row from [TIME_DP].
 */
object GuideLane {
    /** Slot width below which a block's text clips into nonsense. */
    const val TINY_DP = 28f

    /** Width from which the time row is shown. */
    const val TIME_DP = 70f

    /** Largest gap between two tiny same-side slots that still merges them. */
    private const val JOIN_GAP_MS = 60_000L

    /** One lane cell: a contiguous stretch of same-side programme slots. */
    class Block {
        var first: Int = 0
        var count: Int = 0
        var startMs: Long = 0
        var stopMs: Long = 0

        /**
         * Window-clipped geometry in dp, so a block that starts before the view is
         * still drawn where it looks.
         */
        var x: Float = 0f
        var w: Float = 0f

        val merged: Boolean get() = count > 1
    }

    /** Reused across layouts: blocks are pooled instead of allocated each pass. */
    class Blocks {
        private val pool = ArrayList<Block>()
        var size: Int = 0
            private set

        operator fun get(i: Int): Block = pool[i]

        internal fun clear() {
            size = 0
        }

        internal fun next(): Block {
            if (size == pool.size) pool.add(Block())
            return pool[size++]
        }
    }

    fun showsText(wDp: Float): Boolean = wDp >= TINY_DP

    fun showsTime(wDp: Float): Boolean = wDp >= TIME_DP

    /**
     * Coalesce [progs] into [out]; [winMin] of the window starting at [viewStart], drawn
     * [dpPerMin] to the minute, with [nowMs] splitting the past from the future. [progs]
     * is expected sorted by start.
     */
    fun layout(
        progs: List<Programme>,
        viewStart: Long,
        winMin: Int,
        dpPerMin: Float,
        nowMs: Long,
        out: Blocks,
    ) {
        // Resetting size keeps the pooled Block objects; their old fields are overwritten by
        // next() and the apply below.
        out.clear()
        val n = progs.size
        if (n == 0 || winMin <= 0) return
        val winEnd = viewStart + winMin * 60_000L
        // Duration of a slot exactly TINY_DP wide; anything shorter can't carry text.
        val tinyMs = (TINY_DP / dpPerMin * 60_000f).toLong()
        var cur: Block? = null
        var curTiny = false
        var curPast = false
        for (i in 0 until n) {
            val p = progs[i]
            val start = p.startMs
            // Relies on start order: once one slot starts at or past the window end, later ones do
            // too.
            if (start >= winEnd) break
            var stop = p.stopMs
            if (i + 1 < n) {
                val next = progs[i + 1].startMs
                // An overlapping successor cuts this slot short, so slots never draw on top of
                // each other.
                if (next > start && next < stop) stop = next
            }
            // A slot is drawn only if it is non-empty and reaches into the window.
            if (stop <= start || stop <= viewStart) continue
            val tiny = stop - start < tinyMs
            val past = stop <= nowMs
            val c = cur
            // Slots starting inside the current block are skipped.
            if (c == null || start >= c.stopMs) {
                // Past never merges with future: "now" has to stay a visible seam.
                if (c != null && tiny && curTiny && past == curPast &&
                    start - c.stopMs <= JOIN_GAP_MS
                ) {
                    // Count grows only when tiny slots merge, so merged means at least two tiny
                    // same-side slots joined by gaps of at most one minute.
                    c.count++
                    c.stopMs = stop
                    continue
                }
                cur = out.next().apply {
                    first = i
                    count = 1
                    startMs = start
                    stopMs = stop
                }
                curTiny = tiny
                curPast = past
            }
        }
        // Clipped to the window: viewStart can land inside the first slot and a block
        // may stop past the window end.
        for (k in 0 until out.size) {
            val b = out[k]
            val from = maxOf(b.startMs, viewStart)
            val to = minOf(b.stopMs, winEnd)
            // A slot from 09:50 to 10:20 seen from 10:00 at 4 dp per minute gets x 0 and w 80.
            b.x = (from - viewStart) / 60_000f * dpPerMin
            b.w = (to - from) / 60_000f * dpPerMin
        }
    }

    /** What a block shows: the head's title, with an ellipsis when merged. */
    fun title(progs: List<Programme>, b: Block): String {
        val head = progs.getOrNull(b.first)?.title.orEmpty()
        return if (b.merged) "$head …" else head
    }

    /** The programme a tap on [b] lands on: the one airing now, else the block's head. */
    fun target(progs: List<Programme>, b: Block, nowMs: Long): Programme? {
        // Bounded by progs.size so a stale block after the list shrank does not throw.
        for (i in b.first until minOf(progs.size, b.first + b.count)) {
            val p = progs[i]
            if (nowMs in p.startMs until p.stopMs) return p
        }
        // Null only when the head index is no longer in progs.
        return progs.getOrNull(b.first)
    }
}
