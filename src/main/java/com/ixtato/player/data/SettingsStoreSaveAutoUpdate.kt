/*
 * A DataStore edit block that turns one minutes value into the live refresh and sync interval
 * settings through autoUpdateStore. The stored interval is passed as that function's second
 * argument.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences

// Splits the one "automatic update" choice into the live refresh and
// the sync interval values.
internal class SettingsStoreSaveAutoUpdate(
    private val minutes: Int,
    private val store: SettingsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Three hours is the fallback when no sync interval is stored; the pair returned decides
        // both values below.
        val (live, hours) = autoUpdateStore(minutes, p[store.kSyncIntervalHours] ?: 3)
        // Both keys are written in the same edit, so readers never see one updated without the
        // other.
        p[store.kLiveRefresh] = live
        // The hours value comes back from autoUpdateStore, so it can differ from the stored one it
        // was given.
        p[store.kSyncIntervalHours] = hours
    }
}
