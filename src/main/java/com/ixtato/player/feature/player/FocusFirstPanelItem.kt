/*
 * The focus step PlayerPanelShell runs each time its focus key changes: after a pause, it asks the
 * panel's first requester to take focus.
 */
package com.ixtato.player.feature.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Focuses the first panel item after a short delay; a failed focus request is ignored. */
internal class FocusFirstPanelItem(
  private val firstFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The 60 ms wait lets the panel content attach first; requesting focus on a requester not yet
    // bound to a node throws.
    delay(60)
    runCatching { firstFocus.requestFocus() }
  }
}
