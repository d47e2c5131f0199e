/*
 * Passes the refreshed rows into rowsState through take, the same path that the other row
 * callbacks use.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.MutableState

/** Rows callback of the refresh after a Continue card is removed: hands the rows to take. */
internal class TakeRowsAfterRemove(private val rowsState: MutableState<List<HomeRowUi>>) : (List<HomeRowUi>) -> Unit {
    override fun invoke(p1: List<HomeRowUi>) {
        take(rowsState, p1)
    }
}
