package com.ixtato.player.data

import com.ixtato.player.core.net.SportEvent

/** Orders events chronologically by start time. */
class SportsFilterByStart : Comparator<SportEvent> {
    /**
     * compareValues sorts null start values before any non-null start.
     */
    override fun compare(a: SportEvent, b: SportEvent) =
        compareValues(a.start, b.start)
}
