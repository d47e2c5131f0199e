package com.ixtato.player.playback

import com.ixtato.player.data.Graph

/** Reports a blocked playback to the active client. */
internal class BlockedReporter(private val sid: Long, private val how: String) {
    suspend fun run() {
        runCatching {
            // With no active client nothing is reported; report errors are swallowed.
            val c = Graph.activeClient() ?: return
            c.playReport(sid, "failed", "network", how = how)
        }
    }
}
