/*
 * Resolves each preferences snapshot into the active viewer id for one screen and emits that
 * string downstream.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ViewerActiveIdCollector<T>(
    private val collector: FlowCollector<String>,
    private val store: ViewerStore,
    private val pid: String,
) : FlowCollector<T> {
    /**
     * Every snapshot emits, even when the id is unchanged, because no deduplication happens here.
     */
    override suspend fun emit(value: T) {
        // The cast is unchecked; this collector is only used on a flow of Preferences, so anything
        // else fails here.
        val prefs = value as Preferences
        // Per-screen key first, then the legacy shared key, else no active viewer.
        collector.emit(
            prefs[store.kActive(pid)] ?: prefs[store.kLegacyActive] ?: "",
        )
    }
}
