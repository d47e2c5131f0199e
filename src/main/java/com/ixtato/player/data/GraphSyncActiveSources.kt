/*
 * Syncs the given client, then every active source after the first in Graph.activeSourceClients;
 * an error from the first call reaches the caller, while errors from later sources are dropped.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphSyncActiveSources(
    private val client: XtreamClient
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failure here propagates and skips the remaining sources; the others run only after
        // this succeeds.
        Graph.runSync(client, false)
        // The first source was synced above; failures of the others are ignored
        for (c in Graph.activeSourceClients().drop(1)) {
            runCatching { Graph.runSync(c, false, true) }
        }
    }
}
