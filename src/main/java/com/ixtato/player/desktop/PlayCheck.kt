/*
 * Runs a headless playback check that plays a URL, with optional fallback URLs, for a set number
 * of seconds and then prints results. Graph is initialised and its tune timeout set before the
 * PlayerController is created. Two coroutines collect the controller's state and recovery flows
 * and print timestamped lines. After the time is up they are cancelled, and the frame count,
 * stream stats and last failure are printed. The controller is then released and the process
 * exits.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.Graph
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 无头播放自检：不打开窗口，播指定 URL N 秒，按时间线输出状态 / 重连，
 * 最后输出解出的画面帧数与流信息。
 */
object PlayCheck {
    fun run(args: List<String>) {
        // A missing or non-numeric first argument gives 20, so "abc" runs for 20 seconds.
        val seconds = args.firstOrNull()?.toLongOrNull() ?: 20L
        // error() throws IllegalStateException carrying the usage text when no URL is given.
        val url = args.getOrNull(1) ?: error("usage: ixtato --play-check <seconds> <url> [fallback…]")
        val fallbacks = args.drop(2)
        Graph.init(DesktopContext.instance)
        // An absent or unparsable variable falls back to 8000 ms.
        Graph.tuneTimeoutMs = System.getenv("TUNE_TIMEOUT_MS")?.toLongOrNull() ?: 8000L
        val t0 = System.currentTimeMillis()
        // Elapsed time is padded to width 5, so 1234 ms prints "  1.2s".
        fun at() = "%5.1fs".format((System.currentTimeMillis() - t0) / 1000.0)
        // Returns the whole string when it contains no '/'.
        fun short(u: String) = u.substringAfterLast('/')
        val pc = PlayerController(DesktopContext.instance)
        runBlocking {
            val watchers = listOf(
                launch {
                    pc.state.collect { s ->
                        val line = when (s) {
                            is PlaybackState.Loading -> "Loading ${short(s.url)} attempt ${s.attempt}/${s.maxRetries}"
                            is PlaybackState.Failed -> "Failed: ${s.reason}"
                            else -> s::class.java.simpleName
                        }
                        println("[play-check] ${at()} state $line")
                    }
                },
                launch {
                    // Null recovery values print nothing.
                    pc.recovery.collect { r ->
                        if (r != null) println("[play-check] ${at()} recovery try ${r.attempt}/${r.of} switching=${r.switchingSource} source ${r.sourceIndex}/${r.sourceCount}")
                    }
                },
            )
            pc.play(url, "check", null, smartFallback = true, candidates = fallbacks)
            // awaitCancellation never returns, so this simply waits seconds × 1000 ms (20 gives
            // 20000) and yields null instead of throwing.
            withTimeoutOrNull(seconds * 1000) { awaitCancellation() }
            // runBlocking waits for its children, so the collectors must be cancelled for it to
            // return.
            watchers.forEach { it.cancel() }
        }
        val st = pc.stats()
        val frames = pc.frames.frameCount
        println("[play-check] end: frames=$frames ${st.width}x${st.height} v=${st.videoCodec} a=${st.audioCodec} last=${pc.lastFailure ?: "-"}")
        pc.release()
        // The exit code is 0 even when lastFailure is set.
        kotlin.system.exitProcess(0)
    }
}
