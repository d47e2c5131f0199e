package com.ixtato.player.data

/** Sorts a map's entries by [Progress.at] descending (most-recent first). */
internal class WatchProgressSaveNewestFirst : Comparator<Map.Entry<String, Progress>> {
    /**
     * b before a makes the order descending: at 200 sorts ahead of at 100.
     */
    override fun compare(a: Map.Entry<String, Progress>, b: Map.Entry<String, Progress>): Int =
        compareValues(b.value.at, a.value.at)
}
