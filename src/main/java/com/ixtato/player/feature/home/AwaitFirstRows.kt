/*
 * Exposes a Compose rows state as a suspend function that returns the first non-empty row list
 * seen through snapshot changes.
 */
package com.ixtato.player.feature.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class AwaitFirstRows(
  private val rowsDelegate: MutableState<List<HomeRowUi>>
) : suspend (CoroutineScope) -> List<HomeRowUi> {
  /**
   * snapshotFlow emits the current value first, so rows that are already present return at once;
   * otherwise it waits for a later snapshot change.
   */
  override suspend fun invoke(scope: CoroutineScope): List<HomeRowUi> {
    // Suspends until the rows state holds at least one row.
    return snapshotFlow { rowsDelegate.value }.first { rows -> rows.isNotEmpty() }
  }
}
