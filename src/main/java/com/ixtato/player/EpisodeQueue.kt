package com.ixtato.player

import com.ixtato.player.data.MediaRef

/** Queue of episodes and the current position in it. */
object EpisodeQueue {
    var items: List<MediaRef> = emptyList()
    /**
     * Nothing here keeps index within the items range, and clear resets both together.
     */
    var index: Int = 0
    fun clear() { items = emptyList(); index = 0 }
}
