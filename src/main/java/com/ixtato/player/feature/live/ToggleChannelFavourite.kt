/*
 * Adds or removes a channel's favourite mark in the library scoped to pid, then reloads the model
 * and restores grid focus.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.live.epg.EpgGridState
import kotlinx.coroutines.CoroutineScope

// Toggles the favourite, reloads, then restores focus to the grid's anchor.
internal class ToggleChannelFavourite(
    private val pid: String,
    private val ref: MediaRef,
    private val model: LiveModel,
    private val grid: EpgGridState
) : suspend (CoroutineScope) -> Unit {
    /**
     * The favourite is keyed by the whole MediaRef, not by ref.key as the hidden and restricted
     * toggles are.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The reload must follow the toggle, and focus is restored only after the reload.
        Graph.library.toggleFav(Graph.scoped(pid), ref); model.reload(); grid.focusAnchor()
    }
}
