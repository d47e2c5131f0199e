/*
 * Cold flow that exposes one playlist's favorites. Every Preferences emission from upstream goes
 * to a FavoritesMapCollector built with library and pid, which emits the resulting MediaRef list
 * to the collector.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the stored preferences to the favorites list of [pid]. */
class LibraryFavoritesFlow(
    private val upstream: Flow<Preferences>,
    private val library: Library,
    private val pid: String,
) : Flow<List<MediaRef>> {
    override suspend fun collect(collector: FlowCollector<List<MediaRef>>) {
        // Nothing is cached here: every preferences emission is re-read and parsed for this pid
        // only.
        upstream.collect(FavoritesMapCollector(collector, library, pid))
    }
}
