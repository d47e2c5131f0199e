package com.ixtato.player.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks which peers have been heard from, and lets a caller wait briefly for first contact.
 *
 * @property heard the pids of peers that have been heard from.
 */
class PullGate {
    /**
     * Concurrent set because markHeard may run from other coroutines while await reads it.
     */
    private val heard = ConcurrentHashMap.newKeySet<String>()

    /** Peer [pid] spoke to us. */
    fun markHeard(pid: String) { heard.add(pid) }

    fun heard(pid: String): Boolean = heard.contains(pid)

    /**
     * Returns at once if [pid] has already been heard from; otherwise starts [trip] and waits for it.
     *
     * @param scope runs [trip]; the trip keeps running there if the wait times out.
     * @param waitMs how long to wait for [trip]. Failures of [trip] are swallowed.
     * @return whether [pid] has been heard from by the end of the wait.
     */
    suspend fun await(pid: String, waitMs: Long, scope: kotlinx.coroutines.CoroutineScope, trip: suspend () -> Unit): Boolean {
        if (heard(pid)) return true
        val done = scope.async { runCatching { trip() } }
        // The trip is started in the caller's scope, so a timeout here only stops waiting; the
        // trip itself keeps running and may still mark the peer heard later.
        withTimeoutOrNull(waitMs) { done.await() }
        // Checked again rather than trusting the trip's result, since success is judged only by
        // whether markHeard ran.
        return heard(pid)
    }
}
