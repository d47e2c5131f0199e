package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ViewersCollector<T>(
    private val collector: FlowCollector<List<Viewer>>,
    private val store: ViewerStore,
    private val pid: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast; only valid while the source flow emits Preferences.
        val p = value as Preferences
        // A missing or empty per-screen list triggers the fallbacks below, so this never emits an
        // empty list.
        val list = store.read(p[store.kViewers(pid)])
        // Fall back to the legacy list, then to the default main viewer.
        collector.emit(list.ifEmpty { store.read(p[store.kLegacyViewers]) }.ifEmpty { listOf(ViewerStore.MAIN) })
    }
}
