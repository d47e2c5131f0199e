/*
 * Cold flow that exposes one playlist's recents. Every Preferences emission from upstream goes to
 * a RecentMapCollector built with library and pid, and the mapped MediaRef list reaches the
 * collector. Collection lasts as long as upstream does.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the stored preferences to the recents list of [pid], without catchup entries. */
class LibraryRecentsFlow(
    private val upstream: Flow<Preferences>,
    private val library: Library,
    private val pid: String,
) : Flow<List<MediaRef>> {
    override suspend fun collect(collector: FlowCollector<List<MediaRef>>) {
        // Recents are rebuilt from the full preferences snapshot on every upstream change, even
        // when only another key changed.
        upstream.collect(RecentMapCollector(collector, library, pid))
    }
}
