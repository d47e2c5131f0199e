/*
 * Cold flow adapter that passes every favorites list from upstream through FavKeysMapCollector,
 * which emits the resulting key set to the downstream collector.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<List<MediaRef>> → Flow<Set<String>> of `MediaRef.key`s. */
class LibraryFavoriteKeysFlow(
    private val upstream: Flow<List<MediaRef>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call runs the upstream again, so every collector gets its own pass over the
        // stored lists.
        upstream.collect(FavKeysMapCollector(collector))
    }
}
