/*
 * Stores a playback position and duration for key k under the value Graph.scoped returns for p,
 * then asks the app state sync to run for whichever client is active. As a suspend function of a
 * CoroutineScope it can be launched directly; the scope is unused.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.data.AppStateSync
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

// Save the resume point, then let the state sync run for the active client.
internal class SaveResumeAndSync(
    private val p: String,
    private val k: String,
    private val pos: Long,
    private val dur: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The save runs before the client check, so progress is kept locally even with no active
        // client.
        Graph.watch.save(Graph.scoped(p), k, pos, dur)
        val c = Graph.activeClient() ?: return
        // A failed sync is swallowed; the local save above has already happened.
        runCatching { AppStateSync.maybeSync(c) }
    }
}
