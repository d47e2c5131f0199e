/*
 * Maps each preferences snapshot to the value under the store's KEY_ACTIVE key and emits it
 * downstream, or null when the key is unset.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveIdCollector(
    private val downstream: FlowCollector<String?>,
    private val store: ProfileStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.KEY_ACTIVE])
    }
}
