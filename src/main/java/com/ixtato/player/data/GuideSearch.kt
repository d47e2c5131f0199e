/*
 * Sends a guide query to every client of a login through GuideSearchAllSources, then sorts the
 * merged hits by start time into three lists. The lists are bounded by now, the next local
 * midnight and the midnight after that, computed in the system time zone unless a zone is passed.
 */
package com.ixtato.player.data

import kotlinx.coroutines.coroutineScope
import java.time.Instant
import java.time.ZoneId

/** Guide (EPG) search over every source of a login, split into on now, later today and tomorrow. */
object GuideSearch {

    /**
     * coroutineScope waits for every source's search; a failure in one cancels the rest and is
     * rethrown.
     */
    suspend fun search(query: String, group: List<XtreamClient>, now: Long, hideAdult: Boolean): GuideResults =
        coroutineScope(GuideSearchAllSources(query, group, now, hideAdult))

    /** Ended programmes (and adult channels when [hideAdult]) are dropped; each list is sorted by start. */
    fun split(hits: List<GuideHit>, now: Long, endOfDay: Long, hideAdult: Boolean): GuideResults {
        val shown = hits.filter { it.stopMs > now && !(hideAdult && it.channel.isAdult) }
            .sortedWith(GuideHitsEarliestFirst())
        // Passing the first midnight back in gives the next one, e.g. at 14:00 endOfDay is the
        // coming midnight and endOfTomorrow the one a day later.
        val endOfTomorrow = endOfDay(endOfDay)
        // Programmes starting at or after endOfTomorrow go into no list.
        return GuideResults(
            onNow = shown.filter { it.startMs <= now },
            later = shown.filter { it.startMs in (now + 1) until endOfDay },
            tomorrow = shown.filter { it.startMs in endOfDay until endOfTomorrow },
        )
    }

    /** The next local midnight after [now]. */
    fun endOfDay(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
}
