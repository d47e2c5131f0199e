/*
 * Tests the player's jobs through PlayerController and the shared playback objects, as the player
 * screen calls them, with real playback of stub streams and a local file. setUp initialises Graph
 * over the temp root and adds a stub profile whose client builds the URLs. reaches waits on the
 * controller's state flow; position and duration flows are waited on the same way. Every
 * controller is released in a finally block, so a failed wait does not leave a player running into
 * the next test.
 */
package com.ixtato.player.feature.player

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.ixtato.player.LivePlayer
import com.ixtato.player.Playback
import com.ixtato.player.PlaybackContext
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Profile
import com.ixtato.player.data.StillWatching
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import com.ixtato.player.testing.StubServer
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The player's jobs through [PlayerController] and the playback context, as the player screen calls them. */
class PlayerJobsTest {
    @TempDir lateinit var root: File
    private lateinit var ctx: DesktopContext
    private lateinit var client: XtreamClient

    @BeforeEach
    fun setUp() = runBlocking<Unit> {
        ctx = DesktopContext(root)
        Graph.init(ctx)
        Graph.profiles.add(Profile(label = "Stub", host = StubServer.base, username = StubServer.USER, password = StubServer.PASS))
        client = Graph.activeClient()!!
    }

    /**
     * Returns the first state matching p, or throws when the timeout passes.
     */
    private suspend fun PlayerController.reaches(ms: Long = 45_000, p: (PlaybackState) -> Boolean) =
        withTimeout(ms) { state.first(p) }

    private fun slot(ref: MediaRef) {
        // Copies the ref into the Playback fields the screen starts from, which startFromSlot
        // reads.
        Playback.url = ref.url; Playback.title = ref.title; Playback.key = ref.key; Playback.type = ref.type; Playback.src = ref.src
    }

    @Test
    fun movieLeftMidwayIsResumedThereAndFinishedAtTheEnd() = runBlocking<Unit> {
        val film = MediaRef("movie:203", "The Long Test", null, client.vodUrl(203, "mkv"), "movie")
        slot(film)
        // A movie ref in the slot must start in VOD mode.
        assertEquals(PlayMode.VOD, startFromSlot()!!.mode)
        val pid = client.profile.id
        val c = PlayerController(ctx)
        try {
            c.play(film.url, film.title, null, live = false)
            c.reaches { it is PlaybackState.Playing }
            withTimeout(30_000) { c.duration.first { it > 0 } }
            // Waiting for at least 122 000 ms shows playback continued for two seconds after the
            // seek.
            c.seekTo(120_000)
            withTimeout(30_000) { c.position.first { it >= 122_000 } }
            // Leaving the player saves the resume point.
            SaveResumeAndSync(pid, film.key, c.position.value, c.duration.value)(this)
        } finally { c.release() }
        val saved = Graph.watch.get(Graph.scoped(pid), film.key)
        assertNotNull(saved)
        // The saved point must lie between the seek target and three minutes, and the film must
        // not count as finished.
        assertTrue(saved!!.positionMs in 120_000..180_000 && !saved.finished, "$saved")

        val again = PlayerController(ctx)
        try {
            again.play(film.url, film.title, null, live = false, startMs = saved.positionMs)
            again.reaches { it is PlaybackState.Playing }
            withTimeout(20_000) { again.position.first { it >= saved.positionMs + 1_000 } }
            // Starting at the saved point, playback must stay within 30 seconds of it rather than
            // restart from zero.
            assertTrue(again.position.value < saved.positionMs + 30_000)
        } finally { again.release() }

        // Marking finished with the saved duration must set the finished flag.
        MarkWatchFinished(pid, film.key, saved.durationMs)(this)
        assertTrue(Graph.watch.get(Graph.scoped(pid), film.key)!!.finished)
    }

    @Test
    fun seekingAfterTheFilmEndedPlaysAgainFromThere() = runBlocking<Unit> {
        val c = PlayerController(ctx)
        try {
            c.play(client.vodUrl(201, "mp4"), "Big Buck Stub", null, live = false, startMs = 26_000)
            c.reaches { it is PlaybackState.Playing }
            // Starts at 26 s and waits past 29 s; the two-second delay lets playback run on before
            // the seek.
            withTimeout(30_000) { c.position.first { it > 29_000 } }
            delay(2_000)
            c.seekTo(10_000)
            // After seeking back to 10 s, the position must advance to between 11 and 20 s, so
            // playback has resumed.
            withTimeout(20_000) { c.position.first { it in 11_000..20_000 } }
        } finally { c.release() }
    }

    @Test
    fun aFileThatEndsBeforeItsLengthIsNotReopened() = runBlocking<Unit> {
        // A file cut short, as a recording on the SMB share where libVLC knows no length: its end is the end.
        StubServer.base
        val rec = File(root, "rec.mkv")
        // ffmpeg must be installed; it copies the stub movie's video, without audio, into a
        // Matroska file.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", "stubs/media/movie.mp4", "-an", "-c", "copy", rec.path).start().waitFor())
        // Cutting the file to a fifth of its size makes it end well before its recorded length.
        java.io.RandomAccessFile(rec, "rw").use { it.setLength(it.length() / 5) }
        val c = PlayerController(ctx)
        try {
            c.play("file://${rec.path}", "Recorded", null, live = false)
            c.reaches { it is PlaybackState.Playing }
            delay(10_000)
            // After ten seconds the player must still be playing and must not have started a
            // recovery.
            assertTrue(c.state.value is PlaybackState.Playing && c.recovery.value == null, "${c.state.value} ${c.recovery.value}")
        } finally { c.release() }
    }

    @Test
    fun stillWatchingAsksOnlyWhenTheSettingIsOn() {
        // The clock is a lambda over this variable, so the test moves time by assigning it.
        var now = 0L
        val on = StillWatching.forDesktop { now }
        val off = StillWatching.forDesktop { now }.apply { enabled = false }
        // Advancing exactly the live idle time makes the enabled checker ask.
        now = StillWatching.LIVE_IDLE_MS
        assertTrue(on.askOnLive())
        assertFalse(off.askOnLive())
        // The enabled checker asks only on the fourth autoplay in a row; the disabled one never
        // does.
        assertEquals(listOf(false, false, false, true), List(4) { on.beforeAutoplay() })
        assertEquals(List(4) { false }, List(4) { off.beforeAutoplay() })
    }

    @Test
    fun missingFilmFailsWithItsReasonInWords() = runBlocking<Unit> {
        val c = PlayerController(ctx)
        try {
            // Stream 999 is expected to be missing from the stub provider.
            c.play(client.vodUrl(999, "mp4"), "Nothing", null, live = false)
            val failed = c.reaches(60_000) { it is PlaybackState.Failed } as PlaybackState.Failed
            // The failure reason must map to a string resource, so the user sees it in words.
            assertNotNull(failureRes(failed.reason), failed.reason)
            // Retry starts again and, with the stream still missing, fails again.
            c.retry()
            c.reaches(60_000) { it is PlaybackState.Failed }
        } finally { c.release() }
    }

    @Test
    fun liveChannelPlaysAndSwitchesToAnotherSource() = runBlocking<Unit> {
        val sport = MediaRef("live:103", "Stub Sport 1", null, client.liveUrl(103), "live", num = 3)
        // The zap list starts at index 0 while the current ref is the second channel.
        PlaybackContext.channels = listOf(MediaRef("live:101", "Stub News HD", null, client.liveUrl(101), "live", num = 1), sport)
        PlaybackContext.index = 0
        LivePlayer.currentRef = sport
        slot(sport)
        val start = startFromSlot()!!
        assertEquals(PlayMode.LIVE, start.mode)
        // Starting from the slot moves the index to the slot's channel, here 1.
        assertEquals(1, PlaybackContext.index)
        // LivePlayer holds a shared controller, so it is released through LivePlayer rather than
        // on the controller.
        val c = LivePlayer.obtain(ctx)
        try {
            c.play(sport.url, sport.title, null, live = true, smartFallback = true)
            c.reaches { it is PlaybackState.Playing }
            val sources = client.streamSources(103)
            // The stub provider must offer at least two sources for stream 103, including one that
            // is not primary.
            assertTrue(sources.size >= 2, "$sources")
            val group = mutableStateOf(sources)
            val currentId = mutableLongStateOf(sources.first { it.isPrimary }.srcId)
            val other = sources.first { !it.isPrimary }
            // Switching updates the current id state and reopens the stream with the chosen source
            // in its URL.
            SwitchLiveSource(sport, 103, other, c, group, currentId)(this)
            assertEquals(other.srcId, currentId.longValue)
            assertTrue(LivePlayer.currentUrl!!.endsWith("?src=${other.srcId}"))
            c.reaches { it is PlaybackState.Playing }
            // Once playing again, the state must not have ended in failure.
            assertFalse(c.state.value is PlaybackState.Failed)
        } finally { LivePlayer.release() }
    }
}
