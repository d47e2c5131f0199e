/*
 * Reports how a playback attempt ended to the active client, with the stream's id, the result, the
 * reason, the picture size and the frame rate.
 */
package com.ixtato.player.playback

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

/**
 * Sends one playback outcome report; with no active client nothing is sent, and any thrown failure
 * is swallowed by runCatching.
 */
internal class PlayerControllerSendPlayReport(
    private val sid: Long,
    private val result: String,
    private val reason: String,
    private val s: StreamStats,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Because runCatching is inline, this return leaves invoke itself, so with no active
            // client nothing more runs.
            val c = Graph.activeClient() ?: return
            // Frame rate is truncated toward zero, so 29.97 fps is reported as 29.
            c.playReport(sid, result, reason, s.width, s.height, s.fps.toInt())
        }
    }
}
