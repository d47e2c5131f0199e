/*
 * Builds a new XtreamClient from the given profile just for this sync, with force and quiet both
 * true; the scope argument is unused.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

/** Runs a sync on the pushed account's profile, then bumps the library sync sequence and
 *  signals a device change, whether or not the sync succeeded. */
internal class GraphSyncPushedProfile(
    private val prof: Profile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching swallows any sync failure so the sequence bump and device signal below still
        // run.
        runCatching { Graph.runSync(XtreamClient(prof), force = true, quiet = true) }
        // Bumped even when the sync failed.
        Graph.librarySyncSeq++
        Graph.deviceChanged()
    }
}
