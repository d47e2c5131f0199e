/*
 * Forwards each emitted list of refs downstream as the set of their keys.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.FlowCollector

class FavKeysMapCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<MediaRef>> {
    override suspend fun emit(value: List<MediaRef>) {
        collector.emit(value.map { it.key }.toSet())
    }
}
