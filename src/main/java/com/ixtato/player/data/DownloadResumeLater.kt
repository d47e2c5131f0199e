/*
 * Waits the given delay, then moves one download from an automatic pause back to the queue. This
 * uses the engine's lock, retryJobs, item list, update, touch and schedule.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Delayed re-queue for auto-paused downloads. */
internal class DownloadResumeLater(
    private val ms: Long,
    private val engine: DownloadEngine,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If cancelled during the delay, nothing below runs and the retryJobs entry stays.
        delay(ms)
        // Runs under the engine lock so the state check and the re-queue cannot interleave with
        // other updates.
        synchronized(engine.lock) {
            engine.retryJobs.remove(id)
            val d = engine._items.value.find { x -> x.id == id }
            // Only auto-pauses for network or busy are resumed; a user pause or any other reason
            // stays paused.
            if (d?.state == DlState.PAUSED && (d.reason == DlReason.NETWORK || d.reason == DlReason.BUSY)) {
                // Example: PAUSED with reason NETWORK becomes QUEUED with the reason cleared.
                engine.update(id) { it.copy(state = DlState.QUEUED, reason = null) }
            }
        }
        // Called outside the lock, after the entry in retryJobs is cleared.
        engine.touch(); engine.schedule()
    }
}
