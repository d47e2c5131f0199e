/*
 * Forwards a decoder failure to the controller as an error prefixed "codec: ".
 */
package com.ixtato.player.playback

/** Decoder/codec failure: surface it. */
internal class CodecErrorReporter(private val controller: PlayerController, private val message: String) {
    fun run() = controller.onError("codec: $message")
}
