/*
 * Maps each preferences snapshot to a set of ids by handing the raw KEY_ON value, which may be
 * null, to the store's readIds.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OnIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val store: ProfileStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.readIds(value[store.KEY_ON]))
    }
}
