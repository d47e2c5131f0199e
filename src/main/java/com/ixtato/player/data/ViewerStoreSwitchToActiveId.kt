/*
 * Acts as the body of a switching transform that turns each pid into the active viewer id flow for
 * that pid.
 */
package com.ixtato.player.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Transform a pid into an active-viewer-id flow. */
class ViewerStoreSwitchToActiveId(
    private val store: ViewerStore,
) : suspend (FlowCollector<String>, String?) -> Unit {
    /**
     * emitAll suspends until the inner flow ends, so this call lasts for as long as that screen's
     * id is being collected.
     */
    override suspend operator fun invoke(
        collector: FlowCollector<String>,
        pid: String?,
    ) {
        // A null pid becomes the empty pid; each new pid replaces the previous inner flow.
        collector.emitAll(store.activeIdFor(pid ?: ""))
    }
}
