/*
 * Converts each emitted progress map into key/value pairs, dropping finished or hidden entries and
 * ordering the rest newest at first, with no cap on length.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that maps progress map to sorted recent items. */
internal class WatchProgressRecentCollector(
    private val collector: FlowCollector<List<Pair<String, Progress>>>,
) : FlowCollector<Map<String, Progress>> {
    override suspend fun emit(value: Map<String, Progress>) {
        collector.emit(
            value.entries
                .filterNot { it.value.finished || it.value.hidden }
                .sortedByDescending { it.value.at }
                .map { it.key to it.value },
        )
    }
}
