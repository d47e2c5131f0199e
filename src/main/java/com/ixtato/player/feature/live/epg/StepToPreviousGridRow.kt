/*
 * Suspend callback bound to one grid position: it asks the grid's loop to move backward from there
 * and focuses whichever item the loop reports.
 */
package com.ixtato.player.feature.live.epg

import kotlinx.coroutines.CoroutineScope

internal class StepToPreviousGridRow(
    private val state: EpgGridState,
    private val position: Int,
    private val hintUp: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Steps one item back (-1), passing hintUp along, and focuses the resulting item.
        state.loop.press(position, -1, hintUp) { state.focusItem(it) }
    }
}
