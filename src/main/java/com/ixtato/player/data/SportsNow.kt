package com.ixtato.player.data

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.SportsEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What is on now, per key, shared app-wide.
 *
 * Each key is fetched once, the answer is kept for [TTL_MS] (or [ERROR_TTL_MS] after a failed
 * fetch), and every caller reads from here. Concurrent callers for the same key share one fetch.
 */
object SportsNow {

    private class Entry(val at: Long, val events: List<SportsEvent>, val ok: Boolean)

    private val kept = ConcurrentHashMap<String, Entry>()
    private val asking = ConcurrentHashMap<String, Deferred<List<SportsEvent>?>>()
    // SupervisorJob: one provider failing must not take the next one with it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _changes = MutableStateFlow(0)

    /** Ticks every time a fetch hands over events that differ from the ones kept before.
     *  It says nothing about which key changed. */
    val changes: StateFlow<Int> = _changes

    /**
     * The kept events for [key]; a stale entry is returned as is while a refresh starts.
     *
     * [wait] is how long to hold out for an answer nobody has yet; on timeout or failure the
     * result is empty.
     */
    suspend fun get(
        key: String,
        wait: Long = WAIT_MS,
        fetch: suspend () -> List<SportsEvent>,
    ): List<SportsEvent> {
        val held = kept[key]
        if (held != null) {
            val age = System.currentTimeMillis() - held.at
            // A failed entry refreshes after 30 s instead of 2 min; the refresh is not awaited, so
            // this call still returns the old events.
            if (age >= if (held.ok) TTL_MS else ERROR_TTL_MS) ask(key, fetch)
            return held.events
        }
        // The fetch is started before the timeout, so it keeps running even if the wait runs out.
        val job = ask(key, fetch)
        // A timeout and a failed fetch both give an empty list here; with the 3 s default, a fetch
        // taking 5 s still fills the kept entry for later calls.
        return withTimeoutOrNull(wait) { job.await() } ?: emptyList()
    }

    /**
     * One row per channel: events without a stream are dropped, and of several events on the
     * same stream the earlier one wins.
     */
    internal fun oneRowPerChannel(events: List<com.ixtato.player.core.net.SportsEvent>) =
        events.filter { it.streamId > 0L }.distinctBy { it.streamId }

    /** Forgets every kept answer and every ask still in flight. */
    internal fun clear() {
        kept.clear()
        // An ask already running still writes its result into kept when it finishes.
        asking.clear()
    }

    /**
     * Whatever is already in hand — never waits, never fetches.
     */
    fun peek(key: String): List<com.ixtato.player.core.net.SportsEvent>? = kept[key]?.events

    private fun ask(key: String, fetch: suspend () -> List<SportsEvent>): Deferred<List<SportsEvent>?> {
        // An ask already on its way for this key is shared rather than repeated.
        asking[key]?.let { return it }

        // LAZY, started below: a job that loses the race to register itself never runs.
        val job = scope.async(start = CoroutineStart.LAZY) {
            try {
                // Filtered before storing and comparing, so events that differ only in dropped
                // rows do not tick changes.
                val now = oneRowPerChannel(fetch())
                val previous = kept[key]
                kept[key] = Entry(System.currentTimeMillis(), now, true)
                // Signal a change only when the events differ from the ones kept before.
                if (previous == null || previous.events != now) _changes.value++
                now
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than recorded as a failed fetch, so a cancelled
                // ask leaves the kept entry untouched.
                throw e
            } catch (e: Exception) {
                runCatching {
                    Diag.d("sports", "sports-now FAILED ${e.javaClass.simpleName}: ${e.message}")
                }
                // With nothing kept before, a failure stores an empty list marked failed, so
                // callers get empty results and a retry after ERROR_TTL_MS instead of a fetch per
                // call.
                val quiet = kept[key]
                // Keep the last known events, marked as failed so they are retried sooner.
                kept[key] = Entry(System.currentTimeMillis(), quiet?.events ?: emptyList(), false)
                null
            } finally {
                // Removed on success, failure and cancellation alike, so a later stale read can
                // start a new ask instead of reusing a finished one.
                asking.remove(key)
            }
        }
        // putIfAbsent returns the job already registered, if any; only the winner's lazy job is
        // started, so two racing callers still end up awaiting one fetch.
        val mine = asking.putIfAbsent(key, job) ?: job
        if (mine === job) job.start()
        return mine
    }

    /** Default time [get] waits for an answer that is not kept yet. */
    const val WAIT_MS = 3_000L

    /** How long a successful answer is kept before it is refreshed. */
    const val TTL_MS = 2 * 60 * 1000L
    /** How long a failed answer is kept before it is retried. */
    const val ERROR_TTL_MS = 30 * 1000L
}
