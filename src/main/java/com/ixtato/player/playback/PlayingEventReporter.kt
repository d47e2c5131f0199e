/*
 * Forwards a playing event to the controller's onPlayingEvent handler, nothing more.
 */
package com.ixtato.player.playback

internal class PlayingEventReporter(private val controller: PlayerController) {
    fun run() = controller.onPlayingEvent()
}
