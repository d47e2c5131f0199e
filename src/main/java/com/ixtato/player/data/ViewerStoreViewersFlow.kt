/*
 * Turns the raw preferences flow into one screen's viewer list by collecting it through a
 * ViewersCollector bound to the store and pid.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of one screen's viewer list, recomputed with fallbacks on every preferences change.
 */
class ViewerStoreViewersFlow(
    private val source: Flow<Preferences>,
    private val store: ViewerStore,
    private val pid: String,
) : Flow<List<Viewer>> {
    override suspend fun collect(collector: FlowCollector<List<Viewer>>) {
        // Each collect opens a separate upstream collection, so no list is shared between
        // collectors.
        source.collect(ViewersCollector(collector, store, pid))
    }
}
