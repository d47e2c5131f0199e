/*
 * Tests the Live and Catch-up tabs' job closures directly against a LiveModel from LiveCache, over
 * a Graph that setUp syncs from the stub provider. live composes an empty LazyColumn for every
 * model grid's list state, so scrolling a grid has a laid-out list, then runs the test body in
 * runBlocking with a frame clock that never waits. model clears the cache each time, so a second
 * call yields a new model that must reread what earlier closures persisted; the persistence test
 * depends on that. Closures are invoked with a cancelled scope, so only their immediate work takes
 * effect.
 */
package com.ixtato.player.feature.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.ixtato.player.R
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.ParentalPin
import com.ixtato.player.data.Profile
import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.feature.live.epg.EpgGridState
import com.ixtato.player.testing.StubServer
import com.ixtato.player.ui.tv.CategoryColumnState
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The Live and Catch-up tabs' jobs through [LiveModel] and the tab's closures, against the stubs/ provider.
 * Each model's guide list is laid out headless, as the tab does, since the model scrolls it.
 */
@OptIn(ExperimentalTestApi::class)
class LiveJobsTest {
    @TempDir lateinit var root: File
    private lateinit var ctx: DesktopContext
    private lateinit var client: XtreamClient

    /** Frames come at once: the closures end by moving focus, which waits for frames. */
    private val frames = object : MonotonicFrameClock {
        // onFrame is called straight away with the current time, so a withFrameNanos call returns
        // without waiting for a real frame.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(System.nanoTime())
    }
    /** A scope that runs nothing (the category focus needs a composed tab). */
    private val idle = CoroutineScope(Job().apply { cancel() })

    @BeforeEach
    fun setUp() = runBlocking {
        ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        client = Graph.activeClient()!!
        Graph.runSync(client, quiet = true)
        LiveCache.clear()
    }

    /**
     * Snapshot state, so adding a grid in model recomposes the content and lays out a list for it.
     */
    private val grids = mutableStateListOf<EpgGridState>()

    private fun live(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        // The lists have no items; they exist only to attach each grid's list state to a layout.
        setContent { Column { grids.forEach { LazyColumn(state = it.list) {} } } }
        // Passing frames as the context makes every withFrameNanos inside the body use the
        // immediate clock.
        runBlocking(frames) { block() }
    }

    /** A fresh model, as after a restart. */
    private suspend fun ComposeUiTest.model(catchupOnly: Boolean = false): LiveModel {
        // Clearing first forces get to build a new model instead of returning the kept one.
        LiveCache.clear()
        val m = LiveCache.get(client, catchupOnly, ctx)
        grids.add(m.grid)
        // Lets composition lay out the new grid's list before the model starts loading.
        waitForIdle()
        // Categories are loaded before returning, so callers can assert on groups and channels at
        // once.
        return m.also { it.loadCategories() }
    }

    /**
     * first throws if the channel is not loaded, so call this only while the channel is in the
     * current list.
     */
    private fun LiveModel.ref(sid: Long): MediaRef = channels.first { it.key == "live:$sid" }

    @Test
    fun categoriesChannelsAndGuide() = live {
        val m = model()
        // The All and Favourites pseudo-groups always come before the provider's categories.
        assertEquals(listOf(ALL, FAV, "1", "2"), m.groups.take(4).map { it.id })
        assertEquals(listOf("All", "Favourites"), m.groups.take(2).map { it.name })
        assertEquals(listOf("live:101", "live:102", "live:103", "live:105"), m.channels.take(4).map { it.key })
        SelectCategoryAfterPause(m, Category("2", "Sports")).invoke(idle)
        assertEquals("2", m.selectedCat)
        assertEquals(listOf("live:103", "live:105"), m.channels.map { it.key })
        // Fills the guide for stream 103, after which one programme must be airing at the current
        // time.
        m.fillEpg(103)
        val now = System.currentTimeMillis()
        assertTrue(m.grid.rows.first { it.streamId == 103L }.programmes.any { it.startMs <= now && now < it.stopMs })
    }

    @Test
    fun keptModelTakesTheChannelRowSettingsWhenTheTabComesBack() = live {
        val m = model()
        // These settings change after the model exists, so only reload can make the grid pick them
        // up.
        Graph.settings.setShowChannelNumbers(false)
        Graph.settings.setShowChannelLogos(false)
        Graph.settings.setShowQualityBadges(false)
        m.reload()
        assertEquals(listOf(false, false, false), listOf(m.grid.showNumbers, m.grid.showLogos, m.grid.showBadges))
    }

    @Test
    fun channelAndCategoryChangesPersistAndLockNeedsThePin() = live {
        val m = model()
        val cats = CategoryColumnState()
        // Each toggle is given the profile id, the channel, the model and its grid, and runs in
        // the idle scope.
        ToggleChannelHidden(m.pid, m.ref(102), m, m.grid).invoke(idle)
        ToggleChannelFavourite(m.pid, m.ref(101), m, m.grid).invoke(idle)
        ToggleChannelRestricted(m.pid, m.ref(103), m, m.grid).invoke(idle)
        RenameCategoryAndRefocus(m.pid, "2", "Football", m, idle, cats).invoke(idle)
        ToggleCategoryLock(m.pid, "1", m, idle, cats).invoke(idle)
        // The hidden channel leaves the current model's list at once, before any reload.
        assertFalse(m.channels.any { it.key == "live:102" })
        // The PIN is set after the toggles, so only the fresh model below can read it.
        Graph.settings.setPin("1234")

        // A new model rereads everything, which shows that the hidden, renamed, restricted and
        // locked states persisted.
        val again = model()
        assertFalse(again.channels.any { it.key == "live:102" })
        assertEquals("Football", again.groups.first { it.id == "2" }.name)
        assertTrue(again.needsPin(again.ref(103)))
        // 101 is not restricted but sits in the locked category "1", so it still needs the PIN;
        // 105 in category "2" does not.
        assertTrue(again.needsPin(again.ref(101)))
        assertFalse(again.needsPin(again.ref(105)))
        assertFalse(ParentalPin.matches(again.pin, "0000"))
        assertTrue(ParentalPin.matches(again.pin, "1234"))
        // selectedCat is set before loadChannels, and only 101 appears because it was the one
        // channel made a favourite.
        again.selectedCat = FAV
        again.loadChannels(FAV)
        assertEquals(listOf("live:101"), again.channels.map { it.key })
    }

    @Test
    fun futureProgrammeGetsAReminderAndARecording() = live {
        val m = model()
        val ref = m.ref(101)
        m.fillEpgAll(101)
        // Picks the first programme starting more than 3 × 3 600 000 ms (three hours) after
        // Graph's clock, so it is surely in the future.
        val prog = m.grid.rows.first { it.streamId == 101L }.programmes.first { it.startMs > Graph.nowMs() + 3 * 3_600_000L }
        val rc = m.routed(ref)
        ScheduleProgrammeReminder(ctx, rc, ref, prog).invoke(idle)
        assertTrue(Graph.reminders.has(ref.key, prog.startMs))
        // Returns a string resource id: the first call schedules, the second finds the same plan
        // id from key and start and reports a duplicate.
        assertEquals(R.string.toast_recording_scheduled, scheduleRecordingFor(ctx, rc, ref, prog))
        assertTrue(Graph.recordings.isScheduled(RecordingPlan.idFor(ref.key, prog.startMs)))
        assertEquals(R.string.rec_already_scheduled, scheduleRecordingFor(ctx, rc, ref, prog))
        // Removes the plan so it does not remain scheduled after the test.
        Graph.recordings.removeScheduled(RecordingPlan.idFor(ref.key, prog.startMs))
    }

    @Test
    fun catchUpListsArchiveChannelsAndReplaysThroughTimeshift() = live {
        val m = model(catchupOnly = true)
        // Only channel 101 is listed in catch-up mode.
        assertEquals(listOf("live:101"), m.channels.map { it.key })
        m.fillEpgAll(101)
        val now = Graph.nowMs()
        // The last programme that ended more than a minute ago, so its archive should exist.
        val past = m.grid.rows.first().programmes.last { it.stopMs < now - 60_000 }
        val r = catchupRef(m.routed(m.ref(101)), m.ref(101), past)
        // Formats in UTC with minutes after a dash, so 09:05 renders as 09-05 in the path.
        val utc = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The EPG offset is subtracted first, so the URL carries the programme's provider start
        // time.
        val at = utc.format(past.startMs - Graph.epgOffsetMs)
        assertEquals("catchup", r.type)
        assertTrue(r.url.startsWith("${StubServer.base}/timeshift/${StubServer.USER}/${StubServer.PASS}/"), r.url)
        assertTrue(r.url.contains("/$at/101."), r.url)
        // A HEAD request checks that the timeshift URL exists without downloading it, and the
        // connection is closed once the code is read.
        val code = (URI(r.url).toURL().openConnection() as HttpURLConnection).run {
            requestMethod = "HEAD"; responseCode.also { disconnect() }
        }
        assertEquals(200, code)
    }
}
