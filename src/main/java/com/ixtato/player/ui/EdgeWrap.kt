package com.ixtato.player.ui

/**
 * Soft, guarded wrap-around for an edge-scrolled list.
 *
 * A step that stays inside the list simply moves. At the edge, the first isolated
 * press only arms a hint; a second *distinct* press in the same direction, landing
 * at least [MIN_GAP_MS] after the hint and within the window, wraps to the other end.
 * Held keys never arm or wrap, so holding past the edge just stays put.
 */
class EdgeWrap(
    /** How long after the hint a press in the same direction still counts as the wrap. */
    private val windowMs: Long = WINDOW_MS,
) {
    enum class Kind { MOVE, STAY, HINT, WRAP }

    /** What the caller should do with its selection. */
    data class Step(val kind: Kind, val target: Int)

    /**
     * Zero means unarmed; only -1 or +1 style directions from a real hint are stored.
     */
    private var armedDir = 0
    private var armedAt = 0L

    /**
     * [more] true when rows past the edge are still reachable by scrolling, so the
     * wrap hint is held back and the press just stays.
     *
     * [held] is the caller's `repeatCount > 0`. A held key never arms or carries a
     * wrap; only a deliberate, isolated press can.
     */
    fun step(index: Int, dir: Int, size: Int, held: Boolean, now: Long, more: Boolean = false): Step {
        // Bad input returns target -1, which callers must not use as a row index.
        if (size <= 0 || index < 0 || dir == 0) return Step(Kind.STAY, -1)
        val n = index + dir
        if (n in 0 until size) {
            // A real step retires any pending hint, so an isolated edge press later
            // never inherits an old armedAt.
            disarm()
            return Step(Kind.MOVE, n)
        }
        // Nothing to wrap to in a one-row list, and with more rows past the edge or a held key the
        // press stays; index is clamped so a stale index past the end still lands on the last row.
        if (size <= 1 || more || held) return Step(Kind.STAY, index.coerceAtMost(size - 1))
        // At the edge with something past it. The first press arms; the second,
        // landing after the debounce and before the window closes, wraps.
        return if (armed(dir, now) && now - armedAt >= MIN_GAP_MS) {
            disarm()
            // top -> bottom, bottom -> top.
            Step(Kind.WRAP, if (dir > 0) 0 else size - 1)
        } else {
            armedDir = dir
            armedAt = now
            Step(Kind.HINT, index)
        }
    }

    /** Armed for [dir] at [now]? True from the hint until the window lapses. */
    fun armed(dir: Int, now: Long) = armedDir == dir && now - armedAt in 0..windowMs

    fun disarm() {
        armedDir = 0
    }

    companion object {
        /** Minimum gap between the hint and the wrapping press. */
        const val MIN_GAP_MS = 250L

        /** Long enough for a deliberate second click, short enough to drop a stale hint. */
        const val WINDOW_MS = 2000L
    }
}
