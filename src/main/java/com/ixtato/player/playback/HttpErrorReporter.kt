package com.ixtato.player.playback

/** HTTP-code error reporter: surface it. */
internal class HttpErrorReporter(private val controller: PlayerController, private val code: Int) {
    /**
     * Same "HTTP <code>" text as PlayerErrorReporter, e.g. code 404 gives "HTTP 404".
     */
    fun run() = controller.onError("HTTP $code")
}
