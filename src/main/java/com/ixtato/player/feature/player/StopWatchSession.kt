/*
 * Tells the host at once that watching has ended, with no delay and no check for another active
 * watch. The client is chosen from watchSrc, with the active client as the fallback.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.data.Graph

import kotlinx.coroutines.CoroutineScope

/** Сообщить сервису, что просмотр окончен. */
internal class StopWatchSession(
    private val watchSrc: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Any exception is dropped and a missing client is skipped, so this never fails the
            // caller.
            val c = Graph.clientForPid(watchSrc)
                ?: Graph.activeClient()
            c?.watchStop()
        }
    }
}
