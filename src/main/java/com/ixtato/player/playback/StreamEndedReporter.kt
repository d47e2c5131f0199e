/*
 * Reports the end of a stream to the controller as an error.
 */
package com.ixtato.player.playback

internal class StreamEndedReporter(private val controller: PlayerController) {
    fun run() = controller.onError("Stream ended")
}
