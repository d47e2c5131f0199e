package com.ixtato.player

/**
 * A "watch this stream" request that arrived before the player was ready.
 */
object PendingWatch {
    var url: String? = null
    var title: String? = null

    /** The media key for the pending stream, when known. */
    var key: String? = null

    /**
     * Resets all three together, so a later request never inherits an old title or key.
     */
    fun clear() { url = null; title = null; key = null }
}
