/*
 * Arms a timer for one tune attempt and reads the controller's shared state and failure flag only
 * after the wait ends.
 */
package com.ixtato.player.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Per-attempt tune timeout: if the same stream is still Loading once the delay
 * elapses, the attempt is marked failed and an error is reported.
 */
internal class PlayerControllerTuneTimeout(
    private val timeoutMs: Long,
    private val controller: PlayerController,
    private val url: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The delay can be cancelled, so a cancelled job ends here and never checks the state.
        delay(timeoutMs)
        // The state is read after the wait, so a stream that finished loading in the meantime is
        // left alone.
        val cur = controller._state.value
        // All three checks must pass: a newer stream or an earlier failure leaves this timer
        // inert.
        if (cur is PlaybackState.Loading && controller.sameStream(cur.url, url) && !controller.failedAttempt) {
            // Set before reporting so the same attempt is never reported twice.
            controller.failedAttempt = true
            // Whole seconds only: 7500 ms reads "Timed out after 7s".
            controller.onError("Timed out after ${timeoutMs / 1000}s")
        }
    }
}
