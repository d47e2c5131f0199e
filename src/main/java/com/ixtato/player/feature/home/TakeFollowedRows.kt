/*
 * Row callback that passes every later list of rows to take, which stores it in the shared
 * rowsDelegate.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.MutableState

/**
 * Same forwarding as the sibling closure; both write through the same rowsDelegate.
 */
internal class TakeFollowedRows(
  private val rowsDelegate: MutableState<List<HomeRowUi>>
) : (List<HomeRowUi>) -> Unit {
  override fun invoke(rows: List<HomeRowUi>) {
    take(rowsDelegate, rows)
  }
}
