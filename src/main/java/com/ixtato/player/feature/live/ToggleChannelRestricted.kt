/*
 * Flips a channel's restricted state, keyed by ref.key under pid, as one suspend block that then
 * reloads the model and restores grid focus.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.live.epg.EpgGridState

import kotlinx.coroutines.CoroutineScope

/** Flip the channel's restriction, reload the model, then move focus back to the anchor. */
internal class ToggleChannelRestricted(
    private val pid: String,
    private val ref: MediaRef,
    private val model: LiveModel,
    private val grid: EpgGridState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A throw from the toggle or the reload skips the later steps, so focus is not restored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Order matters: the toggle must land before reload so the reloaded model reflects it, and
        // focus is restored last, after reload.
        Graph.groups.toggleRestricted(pid, ref.key); model.reload(); grid.focusAnchor()
    }
}
