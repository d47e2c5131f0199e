/*
 * Suspending block that passes a session to LiveRecorder.run only after stopping the session it
 * replaces. When that session has a job, it also suspends until the job completes. With no
 * previous session it runs at once.
 */
package com.ixtato.player.playback

import kotlinx.coroutines.CoroutineScope

/** Starts a session after the previous one, if any, has stopped and its job ended. */
internal class LiveRecorderRunAfterPrevious(
    private val before: LiveRecorder.Session?,
    private val s: LiveRecorder.Session,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        before?.let {
            it.stop()
            // Joining before run keeps two sessions from writing at once; a session without a job
            // is not waited for.
            it.job?.join()                          // wait for the previous session to end
        }
        LiveRecorder.run(s)
    }
}
