package com.ixtato.player.ui

/**
 * Maps a huge virtual index range onto a short list so it scrolls endlessly.
 */
object LoopList {
    /** Pozycja rdzennego wiersza, blisko środka zakresu. */
    const val ANCHOR = 1 shl 30
    const val COUNT = Int.MAX_VALUE

    /** Wiersz rdzenny dla ekranowej pozycji: 0 dla każdej wielokrotności. */
    fun real(position: Int, size: Int): Int {
        if (size <= 0) return -1
        val m = (position - ANCHOR) % size
        // Branch-free floor modulo: adds size when m is negative, giving 0..size-1; e.g. size 5, m
        // -2 gives 3.
        return m + (size and (((m xor size) and (m or -m)) shr 31))
    }

    /** Najbliższa ekranowa pozycja wiersza względem pozycji near. */
    fun nearest(row: Int, size: Int, near: Int): Int {
        if (size <= 0) return ANCHOR
        val target = row.coerceIn(0, size - 1)
        // Virtual position of row 0 in the cycle holding near.
        val base = near - real(near, size)
        // Checks the same row one cycle either side too, so wrapping picks the shortest jump.
        val candidates = intArrayOf(base + target - size, base + target, base + target + size)
        var best = base + target
        for (c in candidates)
            // Compared as Long so the subtraction cannot overflow near the ends of the Int range.
            if (kotlin.math.abs(c.toLong() - near) < kotlin.math.abs(best.toLong() - near)) best = c
        return best
    }

    /** Cała lista mieści się na ekranie i nie ma czego zawijać. */
    fun fits(size: Int, rowPx: Int, viewportPx: Int): Boolean =
        rowPx <= 0 || viewportPx <= 0 || size.toLong() * rowPx <= viewportPx

    /** Kręcenie wytwarza sztuczne wiersze tylko, gdy lista rzeczywiście musi się przewijać. */
    fun loops(size: Int, rowPx: Int, viewportPx: Int): Boolean =
        size > 1 && !fits(size, rowPx, viewportPx)
}
