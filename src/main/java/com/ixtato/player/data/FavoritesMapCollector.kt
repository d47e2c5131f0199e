/*
 * Reads one pid's favorites list out of each Preferences snapshot and forwards it downstream.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoritesMapCollector(
    private val collector: FlowCollector<List<MediaRef>>,
    private val library: Library,
    private val pid: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or unreadable entry reads as an empty list.
        collector.emit(library.read(value[library.favKey(pid)]))
    }
}
