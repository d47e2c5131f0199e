/*
 * Exposes app settings as a flow. Each Preferences emission from the upstream flow goes to a
 * SettingsStoreSpecialCollector bound to the store and the downstream collector.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAppSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<AppSettings> {
    /**
     * Each collection starts a fresh upstream collection, mapping every Preferences value to
     * settings on the collecting coroutine.
     */
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        upstream.collect(SettingsStoreSpecialCollector(collector, store))
    }
}
