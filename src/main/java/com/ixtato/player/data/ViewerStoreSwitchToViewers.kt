/*
 * Acts as the body of a switching transform that turns each pid into the flow of that screen's
 * viewer list.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Transform a pid into a flow of viewer lists. */
class ViewerStoreSwitchToViewers(
    private val store: ViewerStore,
) : suspend (FlowCollector<List<Viewer>>, String?) -> Unit {
    /**
     * emitAll forwards every list that viewersFor produces and returns only when that flow
     * completes or collection is cancelled.
     */
    override suspend operator fun invoke(
        collector: FlowCollector<List<Viewer>>,
        pid: String?,
    ) {
        // A null pid is treated as the empty pid, so collection proceeds with empty-string keys
        // rather than stopping.
        collector.emitAll(store.viewersFor(pid ?: ""))
    }
}
