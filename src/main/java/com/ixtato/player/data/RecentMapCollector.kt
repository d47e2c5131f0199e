/*
 * Reads one pid's recent history out of each Preferences snapshot, drops catchup entries and
 * forwards the list downstream.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentMapCollector(
    private val collector: FlowCollector<List<MediaRef>>,
    private val library: Library,
    private val pid: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Catchup refs are filtered here as well, because stored history may still hold them.
        collector.emit(
            library.read(value[library.recentKey(pid)])
                .filterNot { it.type == "catchup" },
        )
    }
}
