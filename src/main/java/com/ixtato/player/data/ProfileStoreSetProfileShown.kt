/*
 * A DataStore edit block that shows or hides one profile. It keeps a single ACTIVE id that is
 * always in the list, plus an ON set of the other shown ids. It first repairs both from the stored
 * values, then moves the id between ACTIVE and ON by its list position, and finally rewrites ON.
 * ok is set to false only when hiding the active profile leaves nothing to promote.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson
import java.util.concurrent.atomic.AtomicReference

internal class ProfileStoreSetProfileShown(
    private val store: ProfileStore,
    private val list: List<Profile>,
    private val shown: Boolean,
    private val id: String,
    private val ok: AtomicReference<Boolean?>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        with(store) {
            // the single active is ALWAYS one of the list ids (never "")
            val active = prefs[KEY_ACTIVE]?.takeIf { a -> list.any { it.id == a } } ?: list.first().id
            // ON ids no longer in the list are dropped on every write.
            val on = readIds(prefs[KEY_ON]).filter { o -> list.any { it.id == o } }.toMutableSet()
            // Example: with list [a, b, c] and ACTIVE b, showing a puts a in ACTIVE and b in ON,
            // while showing c only adds c to ON.
            val idxId = list.indexOfFirst { it.id == id }; val idxAct = list.indexOfFirst { it.id == active }
            when {
                // A shown profile placed before the active one takes ACTIVE, and the old active
                // moves into ON, so ACTIVE stays the earliest shown profile.
                shown && id != active && idxId < idxAct -> { prefs[KEY_ACTIVE] = id; on.remove(id); on.add(active) }
                shown && id != active -> on.add(id)
                !shown && id != active -> on.remove(id)
                // Hiding the active profile promotes the first other ON profile in list order,
                // which then leaves ON.
                !shown -> {
                    val promote = list.firstOrNull { it.id != id && it.id in on }
                    // Hiding the active with no other ON profile is refused: ok reports false and
                    // ACTIVE is unchanged.
                    if (promote == null) ok.set(false) else { prefs[KEY_ACTIVE] = promote.id; on.remove(promote.id) }
                }
            }
            // ON is rewritten even when the change is refused, which still drops stale ids.
            prefs.set(KEY_ON, netJson.encodeToString(idsType, on.toList()))
        }
    }
}
