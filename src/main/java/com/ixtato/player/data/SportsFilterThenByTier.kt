/*
 * Wraps any event comparator and breaks its ties by tier.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SportEvent

/** Comparator composition: previous order first, tier as tiebreak. */
class SportsFilterThenByTier(private val previous: Comparator<SportEvent>) :
    Comparator<SportEvent> {
    /**
     * Applies tier only when the previous comparator reports a tie.
     */
    override fun compare(a: SportEvent, b: SportEvent): Int {
        val p = previous.compare(a, b)
        // When p is 0 the tier decides: tier 1 sorts before tier 2, and a null tier sorts first.
        return if (p != 0) p else compareValues(a.tier, b.tier)
    }
}
