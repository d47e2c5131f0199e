/*
 * Builds a preferences edit that removes a viewer from one screen's list and clears the active
 * mark if it pointed at that viewer.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson

/** Edit block for removing a viewer by id. */
internal class ViewerStoreRemoveViewer(
    private val store: ViewerStore,
    private val pid: String,
    private val id: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        // Every entry with a matching id is dropped, not just the first. An unknown id leaves the
        // list unchanged, but the list is still rewritten.
        val remaining = store.current(prefs, pid).filterNot { it.id == id }
        prefs.set(store.kViewers(pid), netJson.encodeToString(store.type, remaining))
        // Checks the same fallback order readers use, so removing a viewer active only via the
        // legacy key still clears it.
        val active = prefs[store.kActive(pid)] ?: prefs[store.kLegacyActive]
        // Writes an empty string rather than deleting, so readers stop falling back to the legacy
        // active id.
        if (active == id) prefs.set(store.kActive(pid), "")
    }
}
