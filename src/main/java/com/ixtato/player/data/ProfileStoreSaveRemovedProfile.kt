/*
 * A DataStore edit block for removing a profile. It writes the list without that profile, takes
 * its id out of the ON set, and promotes a replacement when the removed id held ACTIVE.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson

/** Remove edit: writes the list without the profile and drops it from ON. If it was the
 * active one, the first remaining ON profile is promoted, else the first profile of the
 * list, or "" when the list is empty. */
internal class ProfileStoreSaveRemovedProfile(
    private val store: ProfileStore,
    private val list: List<Profile>,
    private val id: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        with(store) {
            prefs.set(KEY_PROFILES, netJson.encodeToString(listType, list))
            // The removed id leaves ON whether or not it was the active one.
            val remaining = readIds(prefs[KEY_ON]) - id
            if (prefs[KEY_ACTIVE] == id) {
                // List order decides promotion, so the first ON profile in the list wins, not the
                // first in the stored set.
                val next = list.firstOrNull { it.id in remaining } ?: list.firstOrNull()
                // Example: a list [x, y, z] with ON {z} promotes z and leaves ON empty. With ON
                // empty it promotes x. An empty list stores an empty ACTIVE.
                prefs.set(KEY_ACTIVE, next?.id ?: "")
                // The promoted id is dropped from ON because it now holds ACTIVE.
                prefs.set(KEY_ON, netJson.encodeToString(idsType, (remaining - (next?.id ?: "")).toList()))
            } else prefs.set(KEY_ON, netJson.encodeToString(idsType, remaining.toList()))
        }
    }
}
