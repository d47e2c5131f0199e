/*
 * A DataStore edit block that loads the profile list from its JSON entry and passes it through
 * HostMove.apply. It stores the re-encoded list only when apply returns a non-empty id set. No
 * other key is touched.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson

/** Runs [HostMove.apply] over the stored profiles and writes the result back only
 * when it reports any changed ids. */
internal class ProfileStoreApplyHostMove(
    private val store: ProfileStore
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        with(store) {
            // A missing key and a null decode both yield an empty list, so HostMove always gets a
            // list.
            val cur = prefs[KEY_PROFILES]?.let { netJson.decodeFromString(listType, it) ?: emptyList() } ?: emptyList()
            val (neu, ids) = HostMove.apply(cur)
            // An empty id set means nothing moved, and the stored value is left untouched.
            if (ids.isNotEmpty()) prefs.set(KEY_PROFILES, netJson.encodeToString(listType, neu))
        }
    }
}
