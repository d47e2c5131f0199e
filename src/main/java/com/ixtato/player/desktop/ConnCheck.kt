/*
 * Runs an end-to-end playback check against a counting, fault-injecting test server. Each
 * comma-separated MODE cycle switches the server mode, resets it with a note, loads a film through
 * PlayerController and grades whether it reached Playing or Failed. runConn1 then runs once for
 * the first non-dead mode, and live channels are tried under "up" and then "dead". All helpers
 * share the start time t0 for log stamps and one IntRef that counts failures, which decides the
 * exit code.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.Graph
import com.ixtato.player.playback.PlaybackState
import com.ixtato.player.playback.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess

/**
 * Automated playback proof exercised against a counting, fault-injecting test
 * server, reporting what the server saw.
 */
object ConnCheck {

    /**
     * Seconds since t0 to one decimal, padded to six characters; 12345 ms elapsed gives "  12.3s".
     */
    private fun at(t0: Long) = "%6.1fs".format((System.currentTimeMillis() - t0) / 1000.0)
    fun say(t0: Long, s: String) = println("[conn-check] ${at(t0)} $s")

    /** Calls the counting server and parses its JSON reply; the note may hold non-ASCII text such as dashes. */
    private fun server(http: OkHttpClient, base: String, path: String, note: String = ""): JSONObject =
        http.newCall(Request.Builder().url("$base$path").headers(Headers.Builder().addUnsafeNonAscii("X-Note", note).build()).build())
            .execute().use { JSONObject(it.body!!.string()) }

    fun stats(http: OkHttpClient, base: String): JSONObject = server(http, base, "/stats")

    /**
     * getInt throws JSONException if the server reply lacks any of these five keys.
     */
    fun line(st: JSONObject): String =
        "provider saw: requests=${st.getInt("requests")} peak streams=${st.getInt("peak")} peak sockets=${st.getInt("socket_peak")} refused=${st.getInt("refused")} open now=${st.getInt("active")}"

    /**
     * Only a failing check increments the shared counter; passes are just logged.
     */
    fun check(failures: Ref.IntRef, t0: Long, name: String, ok: Boolean, detail: String) {
        say(t0, "${if (ok) "PASS" else "FAIL"} $name \u2014 $detail")
        if (!ok) failures.element++
    }

    fun mode(http: OkHttpClient, base: String, m: String) { server(http, base, "/mode/$m") }
    fun reset(http: OkHttpClient, base: String, t0: Long, note: String) { server(http, base, "/reset", note); say(t0, "\u2500\u2500 $note") }

    fun run(args: List<String>) {
        // Trailing slashes are trimmed so "$base/panel/..." gets exactly one slash; a missing
        // first argument throws IllegalStateException carrying the usage text.
        val base = args.firstOrNull()?.trimEnd('/') ?: error("usage: ixtato --conn-check <counting server> [film]")
        val film = args.getOrNull(1) ?: "film10.mkv"
        // Several modes may be given, e.g. MODE=normal,dead runs two repair cycles in that order.
        val baseMode = System.getenv("MODE") ?: "normal"
        // Graph is initialised before either PlayerController is built below.
        Graph.init(DesktopContext.instance)
        Graph.tuneTimeoutMs = 12_000

        val http = OkHttpClient()
        val t0 = System.currentTimeMillis()
        val failures = Ref.IntRef()

        // Local shorthands bind the shared http client, base, t0 and failure counter.
        fun say(s: String): Unit = say(t0, s)
        fun stats(): JSONObject = stats(http, base)
        fun check(name: String, ok: Boolean, detail: String): Unit = check(failures, t0, name, ok, detail)
        fun mode(m: String): Unit = mode(http, base, m)
        fun reset(note: String): Unit = reset(http, base, t0, note)

        val url = "$base/panel/$film"
        val pc = PlayerController(DesktopContext.instance)

        runBlocking {
            suspend fun waitFor(what: (PlaybackState) -> Boolean): PlaybackState =
                withTimeout(20_000) { pc.state.first { what(it) } }

            // ── repair loop ───────────────────────────────────────────────────────
            baseMode.split(",").forEach { cycle ->
                mode(cycle)
                reset("MODE $cycle on localhost — mpv loads $film")
                pc.load(url, "ConnCheck $cycle")
                // waitFor throws on its 20-second timeout, ending the run before any summary. A
                // "dead" cycle passes only on Failed, and every other mode passes only on Playing.
                when (val r = waitFor { it is PlaybackState.Playing || it is PlaybackState.Failed }) {
                    is PlaybackState.Playing -> check(
                        "$cycle → repaired: a playing stream",
                        cycle != "dead",
                        line(stats()),
                    )
                    is PlaybackState.Failed -> check("$cycle → \"nothing plays\"", cycle == "dead", r.reason)
                    else -> Unit
                }
                // The stream is stopped, with a pause, so the next cycle's reset starts from a
                // closed player.
                pc.stop()
                delay(500)
            }

            // ── the player's own rules (one stream per open and seek, pauses, retry, stop) ──
            baseMode.split(",").firstOrNull { it != "dead" }?.let { runConn1(it, film, pc, url, base, http, t0, failures) }

            // ── live endpoints ────────────────────────────────────────────────────
            mode("up")
            reset("MODE up — loads succeed!")
            val live = PlayerController(DesktopContext.instance)
            live.load("LIVE:$base/live/one", "ch-one")
            // withTimeoutOrNull yields null instead of throwing, so a channel that never plays
            // becomes a FAIL rather than aborting.
            val livePlays = withTimeoutOrNull(20_000) { live.state.first { it is PlaybackState.Playing } }
            live.stop()
            delay(500)
            // Stats are read after stop and the pause, so "open now" reflects the state after the
            // channel closed.
            val s1 = stats()
            check("a live channel plays", livePlays != null, line(s1))
            check("the connection limit was never hit", s1.getInt("refused") == 0, "refused = ${s1.getInt("refused")}")

            mode("dead")
            reset("MODE dead — the live channel is turned away")
            live.load("LIVE:$base/live/two", "ch-two")
            // The same controller is reused; only a Failed state within 20 seconds counts as
            // reported.
            val liveRefused = withTimeoutOrNull(20_000) { live.state.first { it is PlaybackState.Failed } }
            live.stop()
            check("a refused live channel reports it", liveRefused != null, line(stats()))

            // ── teardown ──────────────────────────────────────────────────────────
            mode("up")
            // Calls server directly rather than reset, so the teardown prints no log line.
            server(http, base, "/reset", "end")
        }

        say(if (failures.element == 0) "ALL PASSED" else "${failures.element} FAILED")
        // Exit status is 0 only when no check failed, otherwise 1.
        exitProcess(if (failures.element == 0) 0 else 1)
    }
}
