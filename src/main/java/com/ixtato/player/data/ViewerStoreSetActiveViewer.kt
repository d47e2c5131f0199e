package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences

/** Edit block for marking a viewer active on this screen. */
internal class ViewerStoreSetActiveViewer(
    private val store: ViewerStore,
    private val pid: String,
    private val id: String,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Writes only the per-screen key; the legacy shared key is left untouched.
     */
    override suspend operator fun invoke(prefs: MutablePreferences) =
        prefs.set(store.kActive(pid), id)
}
