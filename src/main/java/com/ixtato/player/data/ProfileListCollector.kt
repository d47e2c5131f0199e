/*
 * Maps each preferences snapshot to a profile list by decoding the JSON under KEY_PROFILES and
 * passing it through the store's moved.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import com.ixtato.player.core.net.netJson
import kotlinx.coroutines.flow.FlowCollector

class ProfileListCollector(
    private val downstream: FlowCollector<List<Profile>>,
    private val store: ProfileStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.KEY_PROFILES]
        val list = if (raw != null) {
            netJson.decodeFromString<List<Profile>>(store.listType, raw)
        } else emptyList()
        downstream.emit(store.moved(list))
    }
}
