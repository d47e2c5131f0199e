/*
 * Orders progress entries by their at time, newest first; equal times compare as zero.
 */
package com.ixtato.player.data

class ContinueWatchingNewestFirst : Comparator<Map.Entry<String, Progress>> {
    /**
     * Arguments are swapped, so the most recent progress time sorts first.
     */
    override fun compare(a: Map.Entry<String, Progress>, b: Map.Entry<String, Progress>): Int = compareValues(b.value.at, a.value.at)
}
