/*
 * Stores each FocusState it receives as a Boolean in a MutableState owned by the caller, so the
 * instance can be passed wherever Compose takes a (FocusState) -> Unit callback.
 */
package com.ixtato.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TrackCastFocus(
    private val focusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    /**
     * Writes isFocused rather than hasFocus, so the flag is false while only a child holds focus.
     */
    override fun invoke(state: FocusState) {
        focusedState.value = state.isFocused
    }
}
