/*
 * Holds one timed entry and checks it against the current clock.
 */
package com.ixtato.player.data

data class Programme(
    val title: String,
    val description: String,
    val startMs: Long,
    val stopMs: Long,
) {
    val isNow: Boolean
        get() {
            val nowMs = Graph.nowMs()
            // The range is half-open, so start 1000 and stop 2000 match at 1000 but not at 2000.
            return startMs <= nowMs && nowMs < stopMs
        }
}
