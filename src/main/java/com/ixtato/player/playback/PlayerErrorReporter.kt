package com.ixtato.player.playback

/** Reports an underlying player error, with the HTTP code when one is known. */
internal class PlayerErrorReporter(private val controller: PlayerController) {
    /**
     * A code of zero or less means none is known, giving "Player error".
     */
    fun run() = controller.onError(
        if (controller.httpCode > 0) "HTTP ${controller.httpCode}" else "Player error",
    )
}
