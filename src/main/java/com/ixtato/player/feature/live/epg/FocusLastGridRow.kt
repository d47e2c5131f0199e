/*
 * Suspend callback that moves grid focus to the last entry of state.rows; its scope argument goes
 * unused.
 */
package com.ixtato.player.feature.live.epg

import kotlinx.coroutines.CoroutineScope

internal class FocusLastGridRow(
    private val state: EpgGridState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Targets the last row; an empty rows list gives index -1.
        state.focusRow(state.rows.size - 1)
    }
}
