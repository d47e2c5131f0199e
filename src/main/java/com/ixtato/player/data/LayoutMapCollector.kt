package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LayoutMapCollector(
    private val collector: FlowCollector<List<HomeRow>>,
    private val homeLayout: HomeLayout,
    private val pid: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives null here, so read must handle null and return the row list for that
        // case.
        val stored = value[homeLayout.key(pid)]
        collector.emit(homeLayout.read(stored))
    }
}
