/*
 * Turns each Preferences snapshot from the source into the folder setting read under the store's
 * folder key.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Папка записей, по умолчанию пустая строка. */
internal class RecordingStoreFolderFlow(
    private val source: Flow<Preferences>,
    private val store: RecordingStore,
) : Flow<String> {
    /**
     * Emits once per snapshot, even when the folder is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect { collector.emit(it[store.folderKey] ?: "") }
}
