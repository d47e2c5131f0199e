package com.ixtato.player

import com.ixtato.player.data.MediaRef

/**
 * Sets up the playback contexts for a new play.
 */
object PlaybackSession {
    /** Live channel from a list. */
    fun startLive(channels: List<MediaRef>, index: Int) {
        // This clamps into range, e.g. index 9 with 3 channels gives 2; an empty list gives 0 and
        // currentRef becomes null.
        val i = index.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
        PlaybackContext.channels = channels
        PlaybackContext.index = i
        PlaybackContext.lastIndex = -1  // fresh list jump — no prior channel yet
        LivePlayer.currentRef = channels.getOrNull(i)
        // Live and episode modes exclude each other, so starting one clears the other.
        EpisodeQueue.clear()
    }

    /** Episode queue — no live list. */
    fun startEpisode(queue: List<MediaRef>, index: Int) {
        EpisodeQueue.items = queue
        // Only the lower bound is clamped; an index past the queue end is kept as given.
        EpisodeQueue.index = index.coerceAtLeast(0)
        PlaybackContext.clear()
    }

    /** Movie / direct URL — no live list, no episode list. */
    fun startVod() {
        PlaybackContext.clear()
        EpisodeQueue.clear()
    }
}
