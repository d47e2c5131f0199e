/*
 * Records through the shared watch store that an item has finished; k and d are passed on
 * unchanged, and p is put into its scoped form first.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

// Mark the item as finished in the watch progress store.
internal class MarkWatchFinished(
    private val p: String,
    private val k: String,
    private val d: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The store is keyed by the scoped form of p, not raw p, so entries written under the same
        // scoping can find this one.
        Graph.watch.markFinished(Graph.scoped(p), k, d)
    }
}
