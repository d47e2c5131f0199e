/*
 * A suspend action that refreshes guide data for whichever client is active when it is invoked,
 * not when the action was built. The scope argument is unused.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

internal class RefreshActiveEpg : suspend (CoroutineScope) -> Unit {
    // Refreshes the EPG of the active client, if any; failures are ignored.
    override suspend fun invoke(scope: CoroutineScope) {
        // With no active client there is nothing to refresh, so return quietly.
        val ds = Graph.activeClient() ?: return
        // Any exception from the refresh is caught and dropped, so the caller never sees it.
        runCatching { Graph.refreshEpg(ds) }
    }
}
