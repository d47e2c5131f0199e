/*
 * Keeps Graph's cached active viewer in step with the viewer store by combining the viewer list
 * with the active id, so the pair is resolved again whenever either flow emits. It suspends for as
 * long as the combined flow keeps emitting.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

internal class GraphFollowActiveViewer : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Resolve the active viewer id against the loaded viewer list,
        // falling back to the main viewer when no viewer matches.
        combine(Graph.viewers.viewers, Graph.viewers.activeId) { list, id ->
            list.firstOrNull { it.id == id } ?: ViewerStore.MAIN
        }.collect { value ->
            // Cache the active viewer's id and kid flag for synchronous reads.
            Graph.activeViewerId = value.id
            // Both fields are written one after the other, so a reader may briefly see the new id
            // with the old kid flag.
            Graph.activeViewerIsKids = value.isKids
        }
    }
}
