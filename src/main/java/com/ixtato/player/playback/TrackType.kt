package com.ixtato.player.playback

/** libVLC track-type constants. */
object TrackType {
    /**
     * AUDIO and TEXT are used as the type of a TrackOption.
     */
    const val AUDIO = 1
    const val TEXT = 3
}
