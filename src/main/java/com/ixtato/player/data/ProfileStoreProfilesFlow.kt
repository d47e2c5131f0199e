/*
 * Turns the DataStore preferences flow into a flow of profile lists. Each emission is forwarded to
 * a ProfileListCollector that is given the store and the downstream collector.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<List<Profile>> mapped out of the DataStore blob. */
class ProfileStoreProfilesFlow(
    private val flow: Flow<Preferences>,
    private val store: ProfileStore,
) : Flow<List<Profile>> {
    /**
     * Collects the upstream preferences flow for each collector, so every Preferences emission
     * yields one decoded profile list downstream.
     */
    override suspend fun collect(collector: FlowCollector<List<Profile>>) {
        flow.collect(ProfileListCollector(collector, store))
    }
}
