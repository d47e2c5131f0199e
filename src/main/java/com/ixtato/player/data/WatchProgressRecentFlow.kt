package com.ixtato.player.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each progress map to its unfinished, visible entries, most recent first. */
internal class WatchProgressRecentFlow(
    private val upstream: Flow<Map<String, Progress>>,
) : Flow<List<Pair<String, Progress>>> {
    /**
     * Each collect re-subscribes to upstream; the sorted list is rebuilt for every map emitted.
     */
    override suspend fun collect(
        collector: FlowCollector<List<Pair<String, Progress>>>,
    ) {
        // An empty map emits an empty list rather than being skipped.
        upstream.collect(WatchProgressRecentCollector(collector))
    }
}
