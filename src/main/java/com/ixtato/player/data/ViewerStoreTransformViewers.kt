/*
 * Rewrites the viewer list stored under this pid: it reads the current list from the preferences
 * being edited, applies the transform, and stores the result as JSON.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ixtato.player.core.net.netJson

/** Edit block for mutating the viewer list. */
internal class ViewerStoreTransformViewers(
    private val store: ViewerStore,
    private val pid: String,
    private val transform: (List<Viewer>) -> List<Viewer>,
) : suspend (MutablePreferences) -> Unit {
    /**
     * The list is read and written within one edit, so the transform works on that edit's own
     * values.
     */
    override suspend operator fun invoke(prefs: MutablePreferences) =
        prefs.set(
            store.kViewers(pid),
            netJson.encodeToString(store.type, transform(store.current(prefs, pid))),
        )
}
