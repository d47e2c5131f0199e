/*
 * Wraps the EPG search button as a composable function object, binding its focus requester, accent
 * color, open callback, coroutine scope, grid state and actions once. On each composition it
 * builds a callback that launches a refocus of the grid's current row and hands it, with the
 * actions' left-focus handler, to SearchButton.
 */
package com.ixtato.player.feature.live.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpgSearchHeader(
    private val searchFocus: FocusRequester,
    private val accentHi: Color,
    private val open: () -> Unit,
    private val scope: CoroutineScope,
    private val state: EpgGridState,
    private val actions: EpgGridActions,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered per scope and state so SearchButton keeps the same lambda across
        // recompositions; a negative focusedIndex, such as -1, is clamped to row 0.
        val focusCurrentRow: () -> Unit = remember(scope, state) {
            { scope.launch { state.focusRow(state.focusedIndex.coerceAtLeast(0)) } }
        }
        SearchButton(
            searchFocus,
            accentHi,
            open,
            focusCurrentRow,
            actions.onFocusLeft,
        )
    }
}
