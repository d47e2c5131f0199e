package com.ixtato.player.playback

/** Reads facts out of LibVLC log messages. */
object LibvlcLog {

    /**
     * Exactly three digits, so "HTTP 404 error" gives 404 and longer numbers do not match.
     */
    private val HTTP_CODE = Regex("""HTTP (\d{3}) error""")

    /** The HTTP code from LibVLC's "HTTP NNN error" message, null if there is none. */
    fun httpStatus(message: String): Int? =
        HTTP_CODE.find(message)?.groupValues?.get(1)?.toIntOrNull()

    /** Whether the message says that the stream's codec or format cannot be played. */
    fun isUnsupportedCodec(message: String): Boolean =
        "no suitable decoder module" in message || "is not supported" in message
}
