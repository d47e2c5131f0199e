package com.ixtato.player.playback

import kotlinx.coroutines.delay

/** Drops the held frame after 5s. */
internal class HeldFrameDropper(private val controller: PlayerController) {
    suspend fun run() {
        // If this coroutine is cancelled during the delay, the frame stays held.
        delay(5000)
        controller.frames.dropHeldFrame()
    }
}
