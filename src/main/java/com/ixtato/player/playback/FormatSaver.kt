package com.ixtato.player.playback

import com.ixtato.player.data.Graph

/** Persists a newly-confirmed stream format to the settings store. */
internal class FormatSaver(private val format: String) {
    /**
     * Store failures are swallowed, so they never reach the caller.
     */
    suspend fun run() { runCatching { Graph.settings.setFormat(format) } }
}
