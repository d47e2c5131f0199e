/*
 * Runs a one-shot headless playback test. It initialises the graph, builds a PlayerController and
 * starts playback. It then blocks the calling thread until the state becomes Playing or Failed, or
 * thirty seconds pass. Finally it writes the collected stats to the result file and prints them on
 * one line.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.Graph
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `--smoke <url> <result>`: plays [url] headless until it plays or fails and writes the outcome
 * to the result file as `key=value` lines: state, frames, size, codecs, and `error=` when it did
 * not play.
 */
object Smoke {
    private const val WAIT_MS = 30_000L

    fun run(url: String, result: String) {
        Graph.init(DesktopContext.instance)
        val pc = PlayerController(DesktopContext.instance)
        val end = runBlocking {
            pc.play(url, "smoke", null)
            // withTimeoutOrNull gives null when neither state arrives in time. That null is
            // reported as state=Loading, plus an error line naming 30 seconds (WAIT_MS / 1000).
            val s = withTimeoutOrNull(WAIT_MS) {
                pc.state.first { it is PlaybackState.Playing || it is PlaybackState.Failed }
            }
            // A moment of playing, so the frame count says the picture keeps coming.
            if (s is PlaybackState.Playing) delay(2_000)
            s
        }
        // The stats and the frame count are read before release is called.
        val st = pc.stats()
        val lines = buildList {
            add("state=${end?.let { it::class.java.simpleName } ?: "Loading"}")
            add("frames=${pc.frames.frameCount}")
            add("size=${st.width}x${st.height}")
            add("video=${st.videoCodec.orEmpty()}")
            add("audio=${st.audioCodec.orEmpty()}")
            // Only a failure or a timeout adds an error line; a Playing end adds none.
            when (end) {
                is PlaybackState.Failed -> add("error=${end.reason}")
                null -> add("error=no picture within ${WAIT_MS / 1000}s")
                else -> Unit
            }
        }
        pc.release()
        File(result).writeText(lines.joinToString("\n", postfix = "\n"))
        println("[smoke] ${lines.joinToString(" ")}")
    }
}
