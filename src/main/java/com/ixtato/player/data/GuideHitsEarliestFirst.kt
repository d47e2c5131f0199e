package com.ixtato.player.data

/** Orders guide hits by start time, earliest first. */
class GuideHitsEarliestFirst<T> : Comparator<T> {
    /**
     * Hits must be GuideHit; any other type fails the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as GuideHit).startMs, (b as GuideHit).startMs)
}
