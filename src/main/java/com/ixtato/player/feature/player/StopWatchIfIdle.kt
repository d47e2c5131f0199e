/*
 * The stop is decided by PlayerSignals as it stands after the delay, not when this is launched.
 * Because delay is cancellable, cancelling the launching scope during the wait skips both the
 * check and the stop.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.PlayerSignals
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Close this player's watch session on the host, unless another watch is active by then.
// Prefers the client for this player's source, falling back to the active client.
internal class StopWatchIfIdle(
    private val src: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waiting 300 ms gives a new watch a chance to register first, so leaving one item for
        // another does not stop the new session.
        delay(300)
        // Any non-null result aborts, whatever source that watch belongs to.
        if (PlayerSignals.watching() != null) return
        // Any failure from watchStop is swallowed, since this runs after the player is gone and
        // has no caller to report to.
        runCatching { (Graph.clientForPid(src) ?: Graph.activeClient())?.watchStop() }
    }
}
