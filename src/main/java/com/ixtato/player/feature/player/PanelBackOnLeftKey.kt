/*
 * A key handler for the side panel frame that turns a D-pad Left press into the panel's back
 * action and reports it handled. Every other key returns false, so it keeps propagating.
 */
package com.ixtato.player.feature.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * D-pad left = back on the [PlayerPanelShell] frame.
 */
internal class PanelBackOnLeftKey(private val onBack: () -> Unit) : (KeyEvent) -> Boolean {
  /**
   * Only KeyDown is handled, so the matching KeyUp of the same press is not consumed and cannot
   * fire back twice.
   */
  override fun invoke(e: KeyEvent): Boolean = when {
    e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft -> {
      onBack()
      true
    }
    else -> false
  }
}
