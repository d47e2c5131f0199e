/*
 * Exposes the active profile id as a flow. Every Preferences emission from the given flow goes to
 * an ActiveIdCollector bound to the store and the downstream collector.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<String?> for the active profile id. */
class ProfileStoreActiveIdFlow(
    private val flow: Flow<Preferences>,
    private val store: ProfileStore,
) : Flow<String?> {
    /**
     * Each collection subscribes anew to the preferences flow and emits the active id on every
     * update.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ActiveIdCollector(collector, store))
    }
}
