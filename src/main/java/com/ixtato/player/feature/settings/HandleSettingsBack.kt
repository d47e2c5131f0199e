/*
 * Wraps the shared settings back behaviour as a plain no-argument callback, binding the close
 * action and the navigation states at construction. It holds the state objects themselves rather
 * than their values, so any change made through them reaches the screen that owns them.
 */
package com.ixtato.player.feature.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class HandleSettingsBack(
    private val onClose: () -> Unit,
    private val optionsState: MutableState<Options?>,
    private val searching: MutableState<Boolean>,
    private val cameFromSearch: MutableState<Boolean>,
    private val section: MutableState<Sec>,
    private val focusTarget: MutableIntState,
    private val lastSection: MutableState<Sec?>
) : () -> Unit {
    override fun invoke() {
        // Back handling lives in settingsPanelBack, which receives every piece of navigation state
        // it may reset.
        settingsPanelBack(onClose, optionsState, searching, cameFromSearch, section, focusTarget, lastSection)
    }
}
