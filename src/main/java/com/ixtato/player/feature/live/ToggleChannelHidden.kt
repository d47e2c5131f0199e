/*
 * Flips a channel's hidden state in the shared group store for one pid, then reloads the model and
 * returns focus to the grid.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.live.epg.EpgGridState
import kotlinx.coroutines.CoroutineScope

/**
 * Hides or shows the channel by ref.key, reloads, then restores focus to the grid's anchor.
 */
internal class ToggleChannelHidden(
    private val pid: String,
    private val ref: MediaRef,
    private val model: LiveModel,
    private val grid: EpgGridState
) : suspend (CoroutineScope) -> Unit {
    /**
     * All three steps run in sequence in one coroutine; if the toggle throws, neither the reload
     * nor the refocus happens.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Focus is restored after the reload so the anchor exists in the refreshed grid.
        Graph.groups.toggleHiddenChannel(pid, ref.key); model.reload(); grid.focusAnchor()
    }
}
