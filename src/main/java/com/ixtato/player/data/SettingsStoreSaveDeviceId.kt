/*
 * A DataStore edit block that writes one device id under the store's kDevice key; nothing else is
 * read or changed.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block that stores the given device id, replacing any earlier value under the same key.
 */
internal class SettingsStoreSaveDeviceId(
    private val store: SettingsStore,
    private val id: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[store.kDevice] = id
    }
}
