package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that maps DataStore preferences to the progress map. */
internal class WatchProgressAllCollector(
    private val collector: FlowCollector<Map<String, Progress>>,
    private val progress: WatchProgress,
    private val pid: String,
) : FlowCollector<Preferences> {
    /**
     * Emits once per preferences snapshot, so any key change in the file re-emits this viewer's
     * map even if unchanged.
     */
    override suspend fun emit(value: Preferences) {
        // A missing key passes null to read, so a viewer with no saved progress still gets an
        // emission.
        collector.emit(progress.read(value[progress.key(pid)]))
    }
}
