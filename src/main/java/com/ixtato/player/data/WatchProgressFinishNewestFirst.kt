package com.ixtato.player.data

/** Sorts a map's entries by [Progress.at] descending. */
internal class WatchProgressFinishNewestFirst : Comparator<Map.Entry<String, Progress>> {
    /**
     * Arguments are swapped so larger at values sort first; compareValues also orders nulls
     * without throwing.
     */
    override fun compare(a: Map.Entry<String, Progress>, b: Map.Entry<String, Progress>): Int =
        compareValues(b.value.at, a.value.at)
}
