/*
 * Wraps the preferences flow so that collecting it yields the active viewer id for pid.
 * ViewerActiveIdCollector resolves each snapshot.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the active viewer id for one screen, re-emitted on every preferences change; an empty
 * string means no active viewer.
 */
class ViewerStoreActiveIdFlow(
    private val source: Flow<Preferences>,
    private val store: ViewerStore,
    private val pid: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing is cached here, so each collect starts its own collection of source.
        source.collect(ViewerActiveIdCollector(collector, store, pid))
    }
}
