/*
 * Wraps one heartbeat call to the Xtream client as a suspending block that callers can launch. It
 * sends the stream id of the watched item together with dev and id.
 */
package com.ixtato.player.desktop

import com.ixtato.player.PlayerSignals
import com.ixtato.player.data.XtreamClient
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending block that sends one heartbeat for the stream being watched, identified by dev and
 * id; the scope argument is unused.
 */
internal class SendWatchHeartbeat(
    private val client: XtreamClient,
    private val w: PlayerSignals.Watching,
    private val dev: String,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Heartbeat failures are swallowed; the result is not used.
        runCatching { client.heartbeat(w.streamId, dev, id) }
    }
}
