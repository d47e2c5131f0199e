package com.ixtato.player

import com.ixtato.player.data.MediaRef

/**
 * The live channel list for next/prev channel navigation.
 * Empty = direct play (no neighbours).
 * [PlaybackSession] sets index/lastIndex at start.
 */
object PlaybackContext {
    /**
     * An empty list makes index meaningless, so callers check it before stepping channels.
     */
    var channels: List<MediaRef> = emptyList()
    var index: Int = 0
    /** One-deep history for last-channel. -1 = none */
    var lastIndex: Int = -1

    /**
     * Used by non-live starts so next and prev cannot walk an old channel list.
     */
    fun clear() { channels = emptyList(); index = 0; lastIndex = -1 }
}
