/*
 * Lets the controller's decoded-frame sampling be launched as a coroutine body, with one sample
 * taken per invocation.
 */
package com.ixtato.player.playback

import kotlinx.coroutines.CoroutineScope

internal class PlayerControllerSampleDecodedFrames(
    private val controller: PlayerController,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs one decoded-frame sample on the controller for the stall watchdog.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        controller.sampleDecoded()
    }
}
