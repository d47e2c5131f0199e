/*
 * Turns each Preferences snapshot into the recordings list by passing the raw value under the
 * store's key to the store's read.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Список записей из DataStore. */
internal class RecordingStoreRecordingsFlow(
    private val source: Flow<Preferences>,
    private val store: RecordingStore,
) : Flow<List<Recording>> {
    /**
     * The raw value is null when the key is unset.
     */
    override suspend fun collect(collector: FlowCollector<List<Recording>>) =
        source.collect { collector.emit(store.read(it[store.key])) }
}
