package com.ixtato.player

/**
 * The single "what's currently playing" slot every player host (VOD, series,
 * live) drives.
 */
object Playback {
    /**
     * Plain fields, not snapshot state, so writes here do not trigger recomposition by themselves.
     */
    var url: String? = null
    var title: String? = null
    /** Media key, when known. Null = no resume. */
    var key: String? = null
    /** Kind of the current item, when known. */
    var type: String? = null
    /** The artwork for whatever is on, shown while it buffers. */
    var art: PlaybackArt? = null
    /** The resolved stream host. */
    var src: String? = null
    /** Release year, when known. */
    var year: Int? = null
}
