package com.ixtato.player.data

/** Sorts a map's entries by [Progress.at] descending. */
internal class WatchProgressRecentComparator : Comparator<Map.Entry<String, Progress>> {
    /**
     * Reversed operands give most-recent-first ordering.
     */
    override fun compare(a: Map.Entry<String, Progress>, b: Map.Entry<String, Progress>): Int =
        compareValues(b.value.at, a.value.at)
}
