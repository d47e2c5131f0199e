/*
 * Captures a row's grid state, row, actions and media reference so its OK handling can be passed
 * around as a plain no-argument callback.
 */
package com.ixtato.player.feature.live.epg

import com.ixtato.player.data.MediaRef

// Bound reference to ChannelRow's okAction
internal class RunGridRowOk(
    private val state: EpgGridState,
    private val row: EpgRow,
    private val actions: EpgGridActions,
    private val ref: MediaRef,
) : () -> Unit {
    /**
     * Forwards to okAction with the captured state, row, actions and media reference.
     */
    override fun invoke() {
        okAction(state, row, actions, ref)
    }
}
