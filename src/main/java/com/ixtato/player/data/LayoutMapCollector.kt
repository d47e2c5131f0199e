package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LayoutMapCollector(
    private val collector: FlowCollector<List<HomeRow>>,
    private val homeLayout: HomeLayout,
    private val pid: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or unreadable value falls back to the default layout.
        val stored = value[homeLayout.key(pid)]
        collector.emit(homeLayout.read(stored) ?: HomeLayout.defaultLayout)
    }
}
