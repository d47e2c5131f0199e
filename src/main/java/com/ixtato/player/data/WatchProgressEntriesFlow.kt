package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the progress map stored for [pid]. */
internal class WatchProgressEntriesFlow(
    private val upstream: Flow<Preferences>,
    private val progress: WatchProgress,
    private val pid: String,
) : Flow<Map<String, Progress>> {
    /**
     * Cold flow: each collect starts a fresh upstream collection, and nothing is shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, Progress>>) {
        // Upstream emissions are forwarded in order on the caller's coroutine, with no buffering
        // or conflation.
        upstream.collect(WatchProgressAllCollector(collector, progress, pid))
    }
}
