package com.ixtato.player

import com.ixtato.player.data.MediaRef

/**
 * Map a typed channel number to an index in the channel list.
 * A channel without its own number counts as its position + 1. Matches the channel
 * whose number is exact, else the nearest one by number distance.
 * Returns -1 for an empty list.
 */
fun channelIndexForNumber(channels: List<MediaRef>, n: Int): Int {
    // The best index stays at -1 only when the list is empty.
    var best = -1
    var bestDist = Int.MAX_VALUE
    channels.forEachIndexed { i, r ->
        val num = if (r.num > 0) r.num else i + 1
        val d = kotlin.math.abs(num - n)
        // Strict less-than keeps the earlier channel on ties, e.g. n=5 with numbers 4 and 6 picks
        // 4.
        if (d < bestDist) { bestDist = d; best = i }
        // An exact match returns at once, so later duplicate numbers are never reached.
        if (d == 0) return i
    }
    return best
}
