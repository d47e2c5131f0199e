/*
 * Cold flow that turns every stored Preferences emission into the home row list for pid, handing
 * the mapping to a LayoutMapCollector built with homeLayout and pid.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeLayoutRowsFlow(
    private val upstream: Flow<Preferences>,
    private val homeLayout: HomeLayout,
    private val pid: String,
) : Flow<List<HomeRow>> {
    /**
     * Each collect starts a fresh upstream collection, so every collector gets its own pass over
     * stored preferences.
     */
    override suspend fun collect(collector: FlowCollector<List<HomeRow>>) {
        upstream.collect(LayoutMapCollector(collector, homeLayout, pid))
    }
}
