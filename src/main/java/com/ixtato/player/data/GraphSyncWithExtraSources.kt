/*
 * Runs the main sync for client with force passed through, then Graph.syncExtraSources for the
 * same client.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphSyncWithExtraSources(
    private val client: XtreamClient,
    private val force: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Extra sources are synced only after this sync returns without throwing.
        Graph.runSync(client, force)
        Graph.syncExtraSources(client)
    }
}
