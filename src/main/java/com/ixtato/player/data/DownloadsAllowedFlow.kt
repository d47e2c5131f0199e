/*
 * Maps every set of disallowed playlist ids from upstream to whether this playlist may download,
 * re-checking on each new set.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Per-playlist policy gate over the disallowed set: true = allowed. */
class DownloadsAllowedFlow(
    private val upstream: Flow<Set<String>>,
    private val pid: String?,
) : Flow<Boolean> {
    /**
     * Each collect starts its own collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null pid is always allowed; otherwise one value is emitted per upstream set.
        upstream.collect { collector.emit(pid == null || pid !in it) }
    }
}
