/*
 * Tests the Sports tab's data path. A JSON feed built in the test is parsed by SportsParser and
 * grouped into tab sections by SportsFilter, MyTeams stores followed team keys per profile,
 * SportsRepo loads the feed from StubServer, and play turns an event into a MediaRef for its
 * channel. With a fixed now and zone, each event's section depends only on its start offset.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.mutableStateOf
import com.ixtato.player.PlaybackContext
import com.ixtato.player.core.net.SportsParser
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.MyTeams
import com.ixtato.player.data.Profile
import com.ixtato.player.data.SportsFilter
import com.ixtato.player.data.SportsRepo
import com.ixtato.player.data.SportsSection
import com.ixtato.player.data.SportsTab
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import java.net.ServerSocket
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Sports tab's jobs through SportsRepo, SportsParser, SportsFilter and MyTeams. */
class SportsJobsTest {
    @TempDir lateinit var root: File

    /** 2026-03-10 12:00 UTC. */
    private val now = 1_773_144_000L
    /**
     * UTC fixes where day boundaries fall, so the Today and Tomorrow splits don't depend on the
     * machine's zone.
     */
    private val utc = ZoneOffset.UTC

    /**
     * Builds one event object: start is now + startMin × 60 s, end is 6 600 s (110 min) after
     * start, and home/away with scores 1 and 0 are added only when home is given. For example,
     * startMin -30 gives start now − 1 800 and end now + 4 800, so the event is in progress.
     */
    private fun ev(id: String, stream: Int, startMin: Int, home: String? = null, away: String? = null, kind: String = "match", tier: Int = 2) =
        """{"id":"$id","stream_id":$stream,"kind":"$kind","sport":"football","league":"football/l","tier":$tier,""" +
            """"start":${now + startMin * 60},"end":${now + startMin * 60 + 6600},"title":"$id"""" +
            (if (home != null) ""","home":{"name":"$home","score":"1"},"away":{"name":"$away","score":"0"}""" else "") + "}"

    /**
     * Offsets: live began 30 min ago, later starts in 3 h, ended ran from 300 to 190 min ago,
     * tomorrow starts in 26 h, news is a channel-kind event that began an hour ago, and the team
     * event away starts in 3 days with stream 0.
     */
    private val feed = """{"now":$now,"sports":[{"key":"football","label":"Football"}],"events":[
        ${ev("live", 103, -30, "Fixture Town", "Rival Rovers", tier = 1)},
        ${ev("later", 105, 180, kind = "single")},
        ${ev("ended", 103, -300, "Stub United", "Mock City")},
        ${ev("tomorrow", 103, 1560, "Mock City", "Stub United")},
        ${ev("news", 101, -60, kind = "channel", tier = 4)}],
        "team_events":[${ev("away", 0, 4320, "Rival Rovers", "Stub United")}]}"""

    /**
     * Returns each section with its event ids in order, so the assertions check both grouping and
     * order.
     */
    private fun ids(tab: SportsTab, teams: Set<String> = emptySet()) = SportsParser.parse(feed, 0).let { d ->
        SportsFilter.sections(d.events, tab, now, utc, teams, d.teamEvents).map { g -> g.section to g.events.map { it.id } }
    }

    @Test
    fun tabsSplitTheFeedIntoSections() {
        // Live holds in-progress events, including the channel-kind news; later goes to Later, and
        // the finished ended game appears only on Today.
        assertEquals(listOf(SportsSection.LIVE to listOf("live", "news"), SportsSection.LATER to listOf("later")), ids(SportsTab.LIVE))
        assertEquals(
            listOf(SportsSection.LIVE to listOf("live", "news"), SportsSection.LATER to listOf("later"), SportsSection.ENDED to listOf("ended")),
            ids(SportsTab.TODAY),
        )
        // The game 26 h ahead is the only one on the next day.
        assertEquals(listOf(SportsSection.DAY to listOf("tomorrow")), ids(SportsTab.TOMORROW))
    }

    @Test
    fun myTeamsFollowsTheMenuToggle() = runBlocking {
        Graph.init(DesktopContext(root))
        // teamKey joins the sport and the lowercased team name with a bar, as the expected
        // football|stub united shows.
        val team = SportsFilter.teamKey("football", SportsParser.parse(feed, 0).events.first { it.id == "ended" }.home!!)
        ToggleMyTeam("p1", team).invoke(this)
        val mine = MyTeams.teams("p1").first()
        assertEquals(setOf("football|stub united"), mine)
        // With Stub United followed, My teams lists its game tomorrow, then the team_events game
        // as its own Coming group, then the ended game; live and later are left out because the
        // team does not play in them.
        assertEquals(
            listOf(SportsSection.COMING to listOf("tomorrow"), SportsSection.COMING to listOf("away"), SportsSection.ENDED to listOf("ended")),
            ids(SportsTab.MY_TEAMS, mine),
        )
        // A second toggle removes the team, leaving no sections.
        ToggleMyTeam("p1", team).invoke(this)
        assertEquals(emptyList<Any>(), ids(SportsTab.MY_TEAMS, MyTeams.teams("p1").first()))
    }

    @Test
    fun providerFeedLoadsAndOkPlaysTheEventsChannel() = runBlocking {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        val c = Graph.activeClient()!!
        val plain = SportsRepo.load(c, force = true)!!
        assertTrue(plain.teamEvents.isEmpty())
        val live = plain.events.first { it.id == "m-live" }
        // One event can list several channels; m-live carries 103 and 104.
        assertEquals(listOf(103L, 104L), live.channelIds)
        // Following a team asks the feed for its other games too.
        val d = SportsRepo.load(c, force = true, teams = setOf("stub united"))!!
        assertEquals(listOf("te-away"), d.teamEvents.map { it.id })

        var played: MediaRef? = null
        val shown = plain.events.filter { it.isLive }
        // Playing m-live picks channel 103 as live:103 and points PlaybackContext's index at that
        // same channel in its list.
        play(ctx, now, c, shown, { played = it }, mutableStateOf(emptyMap()), live)
        assertEquals("live:103", played?.key)
        assertEquals(played, PlaybackContext.channels[PlaybackContext.index])
        // A game without a channel plays nothing.
        played = null
        play(ctx, now, c, shown, { played = it }, mutableStateOf(emptyMap()), d.teamEvents.single())
        assertNull(played)
    }

    @Test
    fun failedLoadGivesNoData() = runBlocking {
        Graph.init(DesktopContext(root))
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // load returns null rather than throwing.
        val port = ServerSocket(0).use { it.localPort }
        Graph.profiles.add(Profile(label = "Down", host = "http://127.0.0.1:$port", username = "u", password = "p"))
        assertNull(SportsRepo.load(Graph.activeClient()!!, force = true))
    }
}
