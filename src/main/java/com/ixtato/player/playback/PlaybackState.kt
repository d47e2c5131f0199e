/*
 * Because the class is sealed, a `when` can cover every playback state; Idle and Playing are
 * single shared objects with no data.
 */
package com.ixtato.player.playback

// Playback states: Idle, Loading, Playing or Failed.
sealed class PlaybackState {
    object Idle : PlaybackState()

    data class Loading(
        val url: String,
        val title: String,
        val icon: String?,
        val attempt: Int,
        val maxRetries: Int,
    ) : PlaybackState()

    object Playing : PlaybackState()

    /**
     * Failed keeps the url, title and icon; code is "UNKNOWN" when the caller gives none.
     */
    data class Failed(
        val url: String,
        val reason: String,
        val title: String,
        val icon: String?,
        val code: String = "UNKNOWN",
    ) : PlaybackState()
}
