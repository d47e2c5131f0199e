package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Graph {

    /**
     * SupervisorJob keeps one failed job from cancelling the scope's others.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── library sync ───────────────────────────────────────────────────────
    private var syncJob: Job? = null
    @Volatile
    private var librarySyncSeq = 0
    private var eventJob: Job? = null
    private var liveRefreshJob: Job? = null
    private val _liveListChanges = MutableStateFlow(0)

    /** Quietly sync every active source unless a sync is already running, refresh
     *  the events for [c], and signal a live list change if the library changed. */
    suspend fun liveCheck(c: XtreamClient) {
        // Snapshot before syncing, so any change to librarySyncSeq during the syncs or event
        // refresh below counts as a library change.
        val seq = librarySyncSeq
        if (syncJob?.isActive != true) {
            // runCatching keeps one failing source from stopping the rest.
            runCatching { runSync(c, false, true) }
            activeSourceClients().drop(1).forEach {
                runCatching { runSync(it, false, true) }
            }
        }
        refreshEventsIfDue(c, true)
        // Wait for the event refresh so any change it makes is seen before comparing.
        eventJob?.join()
        if (librarySyncSeq != seq) {
            _liveListChanges.value = _liveListChanges.value + 1
        }
    }

    fun stopLiveRefresh() {
        liveRefreshJob?.cancel()
        liveRefreshJob = null
    }

    /** Launch a background sync for [client] unless one is already running. */
    fun syncIfStale(client: XtreamClient) {
        if (syncJob?.isActive == true) return
        syncJob = appScope.launch {
            runSync(client, false, false)
        }
    }

    /** Refresh the EPG for [client], then for every other active source. */
    suspend fun refreshEpg(client: XtreamClient) {
        refreshEpgFor(client)
        activeSourceClients().drop(1).forEach { refreshEpgFor(it) }
    }
}
