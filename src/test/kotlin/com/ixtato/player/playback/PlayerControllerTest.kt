package com.ixtato.player.playback

import com.ixtato.player.data.Graph
import com.ixtato.player.desktop.DesktopContext
import com.ixtato.player.testing.StubServer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The player against the provider stand-in, with Debian's libVLC. */
class PlayerControllerTest {
    @TempDir lateinit var root: File
    private lateinit var pc: PlayerController

    /** A loopback address nothing listens on. */
    private val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/live/dead.ts"

    @BeforeEach
    fun setUp() {
        val ctx = DesktopContext(root)
        Graph.init(ctx)
        // A 12 s tune limit makes a dead address fail well inside the 30 s wait of failed().
        Graph.tuneTimeoutMs = 12_000
        pc = PlayerController(ctx)
    }

    @AfterEach
    fun tearDown() = pc.release()

    /**
     * Returns the first Failed state, failing the test if none arrives within 30 s.
     */
    private fun failed() = runBlocking { withTimeout(30_000) { pc.state.first { it is PlaybackState.Failed } } as PlaybackState.Failed }

    /**
     * Calling a counting-server path also acts on it, as with /mode and /reset, and the JSON reply
     * is only read for /stats.
     */
    private fun counting(path: String): JSONObject = JSONObject(URI("${StubServer.base}$path").toURL().readText())

    @Test
    fun aFilmPlaysWithPictures() = runBlocking {
        pc.play("${StubServer.base}/media/movie.mp4", "film", null)
        withTimeout(30_000) {
            pc.state.first { it is PlaybackState.Playing }
            // Waits for ten decoded frames, so stats report the real picture size.
            while (pc.frames.frameCount < 10) delay(50)
        }
        assertEquals(640 to 360, pc.stats().let { it.width to it.height })
        assertTrue(pc.isActiveSnapshot())
    }

    @Test
    fun aDeadAddressFailsWithItsReason() {
        pc.play(dead, "dead", null, live = true)
        val f = failed()
        assertEquals(dead, f.url)
        assertTrue(f.reason.isNotBlank())
        assertEquals(f.reason, pc.lastFailure)
    }

    @Test
    fun aDeadAddressFallsBackToTheNextCandidate() = runBlocking {
        // Started undispatched, so the collector subscribes before play and cannot miss the
        // switch.
        val switched = async(start = CoroutineStart.UNDISPATCHED) { pc.recovery.first { it?.switchingSource == true } }
        pc.play(dead, "live", null, live = true, candidates = listOf("${StubServer.base}/live/${StubServer.USER}/${StubServer.PASS}/101.ts"))
        withTimeout(40_000) { pc.state.first { it is PlaybackState.Playing } }
        // The switch reports source index 2, which is the candidate tried after the dead address.
        assertEquals(2, switched.await()!!.sourceIndex)
    }

    @Test
    fun aRefusedFilmIsAskedOnceMoreAfterFourSecondsThenFails() {
        // The server is first set to refuse with 458 and then reset, so /stats counts only this
        // play's requests.
        counting("/mode/refuse458")
        counting("/reset")
        try {
            val t0 = System.currentTimeMillis()
            pc.play("${StubServer.base}/panel/film10.mkv", "film", null)
            assertEquals("HTTP 458", failed().reason)
            // The elapsed time proves the second ask waited the refusal pause.
            assertTrue(System.currentTimeMillis() - t0 >= PlayerController.REFUSAL_RETRY_MS)
            // Two requests mean the first ask and exactly one retry.
            assertEquals(2, counting("/stats").getInt("requests"))
        } finally {
            counting("/mode/normal")
        }
    }
}
