/*
 * Turns each Preferences snapshot from the source into the storage place setting read under the
 * store's place key.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Место хранения записей, по умолчанию "box". */
internal class RecordingStorePlaceFlow(
    private val source: Flow<Preferences>,
    private val store: RecordingStore,
) : Flow<String> {
    /**
     * Emits once per snapshot, even when the place is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect { collector.emit(it[store.placeKey] ?: "box") }
}
