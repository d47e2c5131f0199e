/*
 * Writes the show-stream-info flag captured at construction to settings each time the action runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveShowStreamInfo(
    private val value: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The value is a non-null Boolean, so it is passed on without any cast.
        Graph.settings.setShowStreamInfo(value)
    }
}
