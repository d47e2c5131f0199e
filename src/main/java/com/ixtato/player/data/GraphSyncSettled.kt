package com.ixtato.player.data

/** True once no sync is running and the last one either finished ([Graph.SyncPhase.Done])
 *  or failed. */
internal class GraphSyncSettled : suspend (Graph.SyncStatus) -> Boolean {
    /**
     * A failed sync also counts as settled, so a waiter is not held forever after an error.
     */
    override suspend fun invoke(it: Graph.SyncStatus): Boolean =
        !it.running && (it.phase == Graph.SyncPhase.Done || it.failed)
}
