/*
 * Builds a new XtreamClient from the given profile for one sync whose positional arguments are
 * false then true; the scope argument is unused.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

/**
 * Runs one sync for the profile's client, then bumps the library sync sequence and reports a
 * device change.
 */
internal class GraphSyncShownProfile(
    private val sp: Profile
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failed sync is ignored; the sequence is bumped either way
        runCatching { Graph.runSync(XtreamClient(sp), false, true) }
        Graph.librarySyncSeq++
        Graph.deviceChanged()
    }
}
