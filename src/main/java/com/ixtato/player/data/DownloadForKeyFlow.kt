/*
 * Narrows the whole download list to one playlist-and-key entry, emitting once per upstream list,
 * repeats included.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the queued item matching the given playlist and key, or null. */
class DownloadForKeyFlow(
    private val upstream: Flow<List<DownloadItem>>,
    private val pid: String,
    private val key: String,
) : Flow<DownloadItem?> {
    /**
     * Each collector starts its own collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<DownloadItem?>) {
        // The id is recomputed from pid and key for each list; the first match wins and null is
        // emitted when none matches.
        upstream.collect { list -> collector.emit(list.firstOrNull { it.id == Downloads.idOf(pid, key) }) }
    }
}
