package com.ixtato.player.data

import com.ixtato.player.core.net.Sport
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportKind
import com.ixtato.player.core.net.SportLeague
import com.ixtato.player.core.net.SportStatus
import com.ixtato.player.core.net.SportTeam
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Client-side assembly of the snapshot into the Sports-tab rundown.
 * Takes the zone + "now" explicitly and decides what "today" means.
 */
object SportsFilter {

    /** Big-game first when skimming a long list. */
    private val bigFirst = compareBy<SportEvent> { it.tier }.thenBy { it.start }

    /** Same tier order, but the most recent start first. */
    private val bigFirstNewest = compareBy<SportEvent> { it.tier }.thenByDescending { it.start }

    /** Teams compare case-insensitively within a sport ("Milan" vs "MILAN"). */
    fun teamKey(sport: String, team: SportTeam): String =
        "${sport.trim().lowercase()}|${team.name.trim().lowercase()}"

    /**
     * An empty set short-circuits to false, so no team key is built when nothing is followed. The
     * set must hold keys made by teamKey, or nothing will match.
     */
    fun hasMyTeam(e: SportEvent, myTeams: Set<String>): Boolean =
        myTeams.isNotEmpty() && e.teams.any { teamKey(e.sport, it) in myTeams }

    /** Calendar day an epoch-seconds instant falls on in [zone]. */
    fun day(sec: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochSecond(sec).atZone(zone).toLocalDate()

    /**
     * The skimmable sections for [tab]. Channels are left out of the
     * Tomorrow rundown (they have no kickoff).
     *
     * [teamEvents] widens only the My Teams tab past the main snapshot,
     * adding events that the main list does not already contain.
     */
    fun sections(
        events: List<SportEvent>,
        tab: SportsTab,
        nowSec: Long,
        zone: ZoneId,
        myTeams: Set<String>,
        teamEvents: List<SportEvent> = emptyList(),
    ): List<SportsGroup> {
        // "Today" and "tomorrow" come from the caller's zone. The same instant near midnight can
        // therefore fall on different days for different zones.
        val today = day(nowSec, zone)
        val tomorrow = today.plusDays(1)
        val live = events.filter { it.isLive }.sortedWith(bigFirst)

        // Events without a start time never fall on a day.
        fun startsOn(e: SportEvent, d: LocalDate) = e.start > 0 && day(e.start, zone) == d

        val groups = ArrayList<SportsGroup>()
        fun add(section: SportsSection, d: LocalDate?, list: List<SportEvent>) {
            // An empty section is never added, so callers see no headers without events.
            if (list.isNotEmpty()) groups += SportsGroup(section, d, list)
        }

        when (tab) {
            SportsTab.LIVE -> {
                // The LIVE tab shows live games plus today's upcoming ones, but not today's ended
                // games, which only the Today tab lists.
                add(SportsSection.LIVE, null, live)
                add(SportsSection.LATER, today, events
                    .filter { it.status == SportStatus.PRE && startsOn(it, today) }
                    .sortedWith(bigFirst))
            }
            SportsTab.TODAY -> {
                add(SportsSection.LIVE, null, live)
                add(SportsSection.LATER, today, events
                    .filter { it.status == SportStatus.PRE && startsOn(it, today) }
                    .sortedWith(bigFirst))
                add(SportsSection.ENDED, today, events
                    .filter { it.status == SportStatus.POST && startsOn(it, today) }
                    .sortedWith(bigFirstNewest))
            }
            // The rundown keeps any non-live status, not only PRE, so a game already finished on
            // tomorrow's date would still show.
            SportsTab.TOMORROW ->
                add(SportsSection.DAY, tomorrow, events
                    .filter { !it.isLive && it.kind != SportKind.CHANNEL && startsOn(it, tomorrow) }
                    .sortedWith(bigFirst))
            SportsTab.MY_TEAMS -> {
                // Main snapshot plus the team-only events it does not already hold.
                val mainIds = events.mapTo(HashSet()) { it.id }
                // Team-only events whose id already appears in the main snapshot are dropped, so
                // each game is listed once and the main snapshot's copy wins. Duplicate ids within
                // teamEvents itself are not removed here.
                val mine = (events + teamEvents.filterNot { it.id in mainIds })
                    .filter { hasMyTeam(it, myTeams) }
                add(SportsSection.LIVE, null, mine.filter { it.isLive }.sortedWith(bigFirst))
                // Upcoming games are split into one COMING section per local day, ordered by date
                // through the sorted map. A game with no start time (0) is left out rather than
                // landing on the epoch day.
                mine.filter { it.status == SportStatus.PRE && it.start > 0 }
                    .groupBy { day(it.start, zone) }
                    .toSortedMap()
                    .forEach { (d, list) ->
                        add(SportsSection.COMING, d, list.sortedWith(compareBy<SportEvent> { it.tier }.thenBy { it.start }))
                    }
                // Ended games are listed without a day.
                add(SportsSection.ENDED, null, mine
                    .filter { it.status == SportStatus.POST }
                    .sortedWith(bigFirstNewest))
            }
        }
        return groups
    }

    /** Sports that actually appear in the groups, in the order of [all]. */
    fun sportsIn(groups: List<SportsGroup>, all: List<Sport>): List<Sport> {
        // Only sport keys that actually occur are gathered; the order of the result comes from
        // all, not from the groups.
        val present = groups.flatMapTo(HashSet()) { g -> g.events.map { it.sport } }
        return all.filter { it.key in present }
    }

    /** Leagues present (within a sport, when one is given). */
    fun leaguesIn(groups: List<SportsGroup>, all: List<SportLeague>, sport: String?): List<SportLeague> {
        val present = groups
            .flatMap { g -> g.events.filter { sport == null || it.sport == sport }.map { it.league } }
            .toHashSet()
        return all.filter { it.key in present }
    }

    /**
     * [groups] narrowed to one sport (null = everything) and one league,
     * dropping any section that empties.
     */
    fun narrow(groups: List<SportsGroup>, sport: String?, league: String?): List<SportsGroup> =
        groups.mapNotNull { g ->
            val kept = g.events.filter {
                (sport == null || it.sport == sport) && (league == null || it.league == league)
            }
            // The group is copied with only its events replaced, so its section and day are kept.
            if (kept.isEmpty()) null else g.copy(events = kept)
        }
}
