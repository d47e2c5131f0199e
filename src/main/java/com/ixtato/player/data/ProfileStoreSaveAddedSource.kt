/*
 * A DataStore edit block that writes a caller-built profile list under KEY_PROFILES as JSON.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson

/** Add-source edit: the caller already built the whole list; this only stores it. */
internal class ProfileStoreSaveAddedSource(
    private val store: ProfileStore,
    private val list: List<Profile>
) : suspend (MutablePreferences) -> Unit {
    /**
     * Only KEY_PROFILES is written; ACTIVE and ON stay as stored and are not checked against this
     * list.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        // Encoding uses the store's listType, the same type the other profile edits use.
        with(store) {
            prefs.set(KEY_PROFILES, netJson.encodeToString(listType, list))
        }
    }
}
