/*
 * Turns each Preferences snapshot into the scheduled recordings that readSched decodes from the
 * value under the store's schedule key.
 */
package com.ixtato.player.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Список запланированных записей, отсортированный по времени запуска. */
internal class RecordingStoreScheduledFlow(
    private val source: Flow<Preferences>,
    private val store: RecordingStore,
) : Flow<List<ScheduledRecording>> {
    override suspend fun collect(collector: FlowCollector<List<ScheduledRecording>>) = source.collect {
        // The sort is stable, so equal startAt values keep readSched's order.
        collector.emit(store.readSched(it[store.schedKey]).sortedBy { s -> s.startAt })
    }
}
