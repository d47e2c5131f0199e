/*
 * Repeats a live-list check for the active client every minutes minutes until the coroutine is
 * cancelled, and skips a round when no client is active.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class GraphLiveRefreshLoop(
    private val minutes: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // Waits before each check, so none runs at start; the multiply in Long avoids Int
            // overflow for large minute counts.
            delay(minutes.toLong() * 60_000L)
            Graph.activeClient()?.let { Graph.liveCheck(it) }
        }
    }
}
