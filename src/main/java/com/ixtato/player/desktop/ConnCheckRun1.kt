/*
 * Runs a scripted connection check of the player against a test server at base: open, three seeks,
 * a short and a long pause, a provider failure and Retry, opening at a resume point, stop, a
 * refused film, a refused live channel and a playing live channel. Each step calls ConnCheck.reset
 * before acting, lets the player settle, reads ConnCheck.stats and records the outcome with
 * ConnCheck.check. The steps depend on their order, because each one starts from the position,
 * pause-release setting and server mode the previous step left. ConnCheck.mode switches the server
 * between baseMode, "drop" and "refuse458".
 */
package com.ixtato.player.desktop

import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import okhttp3.OkHttpClient

/**
 * t0 is passed to every reset, say and check call, and failures to every check, so the results of
 * all steps add up in the caller's counter.
 */
internal suspend fun runConn1(baseMode: String, film: String, pc: PlayerController, url: String, base: String, http: OkHttpClient, t0: Long, failures: Ref.IntRef) {
    fun pos(): Long = pc.position.value

    // withTimeoutOrNull yields null when no matching state arrives within ms, so a timeout gives
    // false instead of throwing.
    suspend fun waitFor(ms: Long, pred: (PlaybackState) -> Boolean): Boolean =
        withTimeoutOrNull(ms) { pc.state.first { pred(it) } } != null

    suspend fun waitPlaying(ms: Long = 25_000) = waitFor(ms) { it is PlaybackState.Playing }

    // first wait (briefly) for the player to leave Playing, then for it to play again
    suspend fun waitReopened(ms: Long = 25_000): Boolean {
        // The result is ignored. This short wait keeps a Playing state left over from before the
        // reopen from satisfying waitPlaying at once. If the player never leaves Playing, it costs
        // 3 s and no more.
        waitFor(3_000) { it !is PlaybackState.Playing }
        return waitPlaying(ms)
    }

    t0.let { ConnCheck.mode(http, base, baseMode); ConnCheck.say(it, "mode $baseMode, film $film") }

    // 1. open: exactly ONE stream to the provider
    t0.let { ConnCheck.reset(http, base, it, "a film opens") }
    pc.play(url, "check", null, false)
    val opened = waitPlaying()
    // Waits for the stream to settle before sampling, so a second connection opened shortly after
    // start still shows up in "peak".
    delay(2_500)
    var s = t0.let { ConnCheck.stats(http, base) }
    t0.let {
        ConnCheck.check(failures, it, "film opens with ONE provider stream",
            opened && s.getInt("peak") <= 1, "${if (opened) "playing" else "NOT playing"} at ${pos() / 1000}s; ${ConnCheck.line(s)}")
    }

    // 2. seeks: each one ends with exactly ONE stream; targets are taken
    //    from the position at the time of each seek
    val seeks = listOf(
        "seek +120 s" to { pos() + 120_000 },
        "seek back 60 s" to { pos() - 60_000 },
        "seek to 30 s" to { 30_000L },
    )
    // Each target is computed just before its own seek, from the position at that moment. For
    // example, from 10 s the steps go to 130 s, then to about 70 s, then to 30 s.
    for ((name, to0) in seeks) {
        // Clamps a backward target that would go below zero. From 40 s, "seek back 60 s" becomes
        // 0.
        val to = to0().coerceAtLeast(0L)
        ConnCheck.reset(http, base, t0, "$name (to ${to / 1000}s)")
        pc.seekTo(to)
        delay(3_500)
        s = ConnCheck.stats(http, base)
        // The seek passes only if at most one stream was open at any time and the position landed
        // within 6 s of the target.
        ConnCheck.check(failures, t0, "$name with ONE provider stream", s.getInt("peak") <= 1 && abs(pos() - to) < 6_000,
            "at ${pos() / 1000}s; ${ConnCheck.line(s)}")
    }

    // 3. short pause: keeps the stream, no new request
    ConnCheck.reset(http, base, t0, "short pause (2 s) is unchanged")
    pc.togglePlay()                 // pause
    delay(2_000)
    // This is sampled while still paused, so the stream must stay open through the pause, not
    // merely reopen on Play.
    val idleWhilePaused = ConnCheck.stats(http, base).getInt("active") == 1
    pc.togglePlay()                 // play again right away
    delay(2_000)
    s = ConnCheck.stats(http, base)
    ConnCheck.check(
        failures, t0, "a short pause keeps the stream (no new request on Play)",
        idleWhilePaused && s.getInt("requests") == 0, ConnCheck.line(s),
    )
    // With release set to 4 s, the 6.5 s pause below is long enough to pass it.
    pc.setPauseReleaseMs(4_000)     // shortened so the long-pause release can be checked
    delay(1_500)

    // 4. long pause: the provider connection goes, and Play reopens where it was
    val pausedAt = pos()
    ConnCheck.reset(http, base, t0, "long pause (the release shortened to 4 s for the check)")
    pc.togglePlay()
    delay(6_500)
    s = ConnCheck.stats(http, base)
    ConnCheck.check(
        failures, t0, "a long pause lets the provider connection go",
        s.getInt("active") == 0 && s.getInt("sockets") == 0, "paused at ${pausedAt / 1000}s; ${ConnCheck.line(s)}",
    )
    ConnCheck.reset(http, base, t0, "Play after the long pause")
    pc.togglePlay()
    val back = waitReopened()
    delay(2_000)
    s = ConnCheck.stats(http, base)
    ConnCheck.check(failures, t0, "Play after it opens again where it was, with ONE stream",
        back && abs(pos() - pausedAt) < 6_000 && s.getInt("peak") <= 1,
        "paused at ${pausedAt / 1000}s, now ${pos() / 1000}s; ${ConnCheck.line(s)}")
    // Restores a long release, so the later steps are not disturbed by pause releases.
    pc.setPauseReleaseMs(180_000)
    delay(3_000)

    // 5. failure: the error card shows and the stream is closed
    val failedAt = pos()
    ConnCheck.reset(http, base, t0, "the provider drops the film at ${failedAt / 1000}s (and refuses it)")
    // Switches the server to "drop" while the film plays. The 60 s wait gives the player time to
    // notice and give up.
    t0.let { ConnCheck.mode(http, base, "drop") }
    val failed = waitFor(60_000) { it is PlaybackState.Failed }
    s = ConnCheck.stats(http, base)
    ConnCheck.check(failures, t0, "the failure shows the error card and closes the stream",
        failed && s.getInt("active") == 0, "${(pc.state.value as? PlaybackState.Failed)?.reason ?: pc.state.value}; ${ConnCheck.line(s)}")

    // 6. Retry resumes where the film was
    t0.let { ConnCheck.mode(http, base, baseMode) }
    ConnCheck.reset(http, base, t0, "Retry")
    pc.retry()
    val retried = waitPlaying()
    delay(2_000)
    s = ConnCheck.stats(http, base)
    // A 6 s allowance below the failure point accepts a resume slightly earlier than where the
    // film stopped.
    ConnCheck.check(failures, t0, "Retry starts where the film was, not at 0",
        retried && pos() >= failedAt - 6_000, "failed at ${failedAt / 1000}s, Retry plays at ${pos() / 1000}s; ${ConnCheck.line(s)}")

    // 7. a resume point opens at once with one stream
    ConnCheck.reset(http, base, t0, "open at 4 min (a resume point)")
    // The check below accepts 235 s or more, allowing 5 s before the requested 240 s.
    pc.play(url, "check", null, false, startMs = 240_000)
    val resumed = waitPlaying()
    delay(2_500)
    s = ConnCheck.stats(http, base)
    ConnCheck.check(failures, t0, "opening at a resume point uses ONE provider stream",
        resumed && pos() >= 235_000 && s.getInt("peak") <= 1, "at ${pos() / 1000}s; ${ConnCheck.line(s)}")

    // 8. stop closes the stream at once
    ConnCheck.reset(http, base, t0, "stop")
    pc.stop()
    delay(600)
    s = ConnCheck.stats(http, base)
    ConnCheck.check(failures, t0, "stop closes the provider stream at once", s.getInt("active") == 0 && s.getInt("sockets") == 0, ConnCheck.line(s))

    // 9. a refused film: one request per try
    t0.let { ConnCheck.mode(http, base, "refuse458") }
    ConnCheck.reset(http, base, t0, "a film the provider refuses (458)")
    pc.play(url, "check", null, false)
    val refused = waitFor(30_000) { it is PlaybackState.Failed }
    s = ConnCheck.stats(http, base)
    t0.let {
        ConnCheck.check(failures, it, "a refused film: ONE request per try (first + the one retry after 4 s)",
            refused && s.getInt("requests") == 2, "${(pc.state.value as? PlaybackState.Failed)?.reason ?: pc.state.value}; ${ConnCheck.line(s)}")
    }
    // The film controller is released here. The live steps use a new PlayerController.
    pc.release()
    val player = PlayerController(DesktopContext.instance)

    // 10. a refused live channel: one request per try as well
    ConnCheck.reset(http, base, t0, "a live channel the provider refuses (458)")
    // The last argument is true here, unlike every film play call, which passes false.
    player.play("$base/panel/live_stereo.ts", "check live", null, true)
    val liveRefused = withTimeoutOrNull(30_000) {
        player.state.first { it is PlaybackState.Failed }
    } != null
    s = ConnCheck.stats(http, base)
    ConnCheck.check(failures, t0, "a refused live channel: ONE request per try (first + the one retry after 4 s)",
        liveRefused && s.getInt("requests") == 2, ConnCheck.line(s))

    // 11. a live channel plays with one stream
    t0.let { ConnCheck.mode(http, base, baseMode) }
    ConnCheck.reset(http, base, t0, "a live channel plays (directly, with the older-module guard)")
    player.play("$base/panel/live_stereo.ts", "check live", null, true)
    val gotIt = withTimeoutOrNull(25_000) {
        player.state.first { it is PlaybackState.Playing }
    } != null
    delay(2_000)
    s = ConnCheck.stats(http, base)
    // Unlike the other steps, peak must be exactly 1, so a channel that opened no stream at all
    // also fails.
    ConnCheck.check(failures, t0, "a live channel plays with ONE provider stream",
        gotIt && s.getInt("peak") == 1, ConnCheck.line(s))

    // The short delay after release leaves time for the connection to close before the function
    // returns.
    player.release()
    delay(500)
}
