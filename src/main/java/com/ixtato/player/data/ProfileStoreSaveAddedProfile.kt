/*
 * A DataStore edit block for adding a profile. It always writes the supplied list, then either
 * hands ACTIVE to the new profile or adds the new profile to the ON set. becameMain is set to true
 * only in the first case.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson
import java.util.concurrent.atomic.AtomicReference

/** Add edit: writes the new list, and makes the added profile ACTIVE unless the current
 * active is still in the list and is not one of the replaced ids; otherwise the added
 * profile joins the ON set in place of the replaced ones. */
internal class ProfileStoreSaveAddedProfile(
    private val store: ProfileStore,
    private val list: List<Profile>,
    private val replaced: Set<String>,
    private val profile: Profile,
    private val becameMain: AtomicReference<Boolean?>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        with(store) {
            prefs.set(KEY_PROFILES, netJson.encodeToString(listType, list))
            val a = prefs[KEY_ACTIVE]
            // The active id is kept only if it is still in the new list and was not replaced; a
            // null, dropped or replaced active hands ACTIVE to the added profile, reported through
            // becameMain.
            if (a == null || a !in list.map { it.id } || a in replaced) {
                // Example: with ACTIVE "a" and replaced {"a"}, the new profile becomes ACTIVE.
                // With ACTIVE "b" still listed and not replaced, the new id joins ON and the
                // replaced ids leave it.
                prefs.set(KEY_ACTIVE, profile.id); becameMain.set(true)
            } else prefs.set(KEY_ON, netJson.encodeToString(idsType,
                (readIds(prefs[KEY_ON]) - replaced + profile.id).toList()))
        }
    }
}
