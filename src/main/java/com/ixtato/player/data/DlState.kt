/*
 * Five lowercase string codes for download states, kept as plain constants.
 */
package com.ixtato.player.data

object DlState {
    const val QUEUED = "queued"; const val RUNNING = "running"; const val PAUSED = "paused"
    const val FAILED = "failed"; const val DONE = "done"
}
