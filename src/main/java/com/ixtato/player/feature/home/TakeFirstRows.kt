/*
 * Row callback that writes each list of rows it receives into rowsDelegate through take, for the
 * first rows delivered.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.MutableState

/**
 * Forwards each rows callback to take, so every caller shares one rows state.
 */
internal class TakeFirstRows(
  private val rowsDelegate: MutableState<List<HomeRowUi>>
) : (List<HomeRowUi>) -> Unit {
  override fun invoke(rows: List<HomeRowUi>) {
    take(rowsDelegate, rows)
  }
}
