/*
 * Suspend callback bound to one grid position: it asks the grid's loop to move forward from there
 * and focuses whichever item the loop reports.
 */
package com.ixtato.player.feature.live.epg

import kotlinx.coroutines.CoroutineScope

internal class StepToNextGridRow(
    private val state: EpgGridState,
    private val position: Int,
    private val hintDown: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Steps one item forward (+1), passing hintDown along, and focuses the resulting item.
        state.loop.press(position, +1, hintDown) { state.focusItem(it) }
    }
}
