/*
 * Disposal handle for a grid row. It removes the row's focus requester from
 * EpgGridState.requesters when the row leaves composition, undoing the registration ChannelRow
 * makes.
 */
package com.ixtato.player.feature.live.epg

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class DropGridRowRequester(
    private val state: EpgGridState,
    private val position: Int,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    /**
     * The identity check stops an older effect's disposal from removing a newer requester
     * registered at the same position.
     */
    override fun dispose() {
        // Only drop the registration if it still belongs to this requester
        if (state.requesters[position] === requester) state.requesters.remove(position)
    }
}
