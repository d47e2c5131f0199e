/*
 * Polls LiveRecorder.timeUp for one session once a second and stops the session when it reports
 * true. If something else has already set stopped, the loop returns without calling stop.
 */
package com.ixtato.player.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Stops the session once its time is up, checking once a second. */
internal class LiveRecorderStopWhenTimeUp(
    private val s: LiveRecorder.Session,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Also ends as soon as the session is stopped elsewhere, rechecked after each wait.
        while (!s.stopped) {
            if (LiveRecorder.timeUp(s)) {
                s.stop()
                break
            }
            // The stop may come up to a second after the time is up.
            delay(1000)
        }
    }
}
