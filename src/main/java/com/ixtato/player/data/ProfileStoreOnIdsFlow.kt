/*
 * Exposes the set of ON profile ids as a flow. Each Preferences emission from the given flow goes
 * to an OnIdsCollector bound to the store and the downstream collector.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<Set<String>> for the ON profile ids. */
class ProfileStoreOnIdsFlow(
    private val flow: Flow<Preferences>,
    private val store: ProfileStore,
) : Flow<Set<String>> {
    /**
     * Re-emits the ON id set on every preferences update, even when other keys changed.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(OnIdsCollector(collector, store))
    }
}
