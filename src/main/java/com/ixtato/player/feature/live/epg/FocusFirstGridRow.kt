/*
 * Suspend callback that moves grid focus to the top row; the scope argument is not used.
 */
package com.ixtato.player.feature.live.epg

import kotlinx.coroutines.CoroutineScope

internal class FocusFirstGridRow(
    private val state: EpgGridState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Jumps focus straight to the first row, index 0.
        state.focusRow(0)
    }
}
