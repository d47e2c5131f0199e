/*
 * Row callback for the refresh that follows a row move; each list it receives goes through take
 * into rowsState.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.MutableState

internal class TakeRowsAfterMove(private val rowsState: MutableState<List<HomeRowUi>>) : (List<HomeRowUi>) -> Unit {
    /**
     * Hands each new row list to take so rowsState is updated.
     */
    override fun invoke(p1: List<HomeRowUi>) {
        take(rowsState, p1)
    }
}
