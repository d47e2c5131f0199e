/*
 * Focus callback for an event card: on each FocusState change it hands the shared MutableState and
 * the isFocused flag to setFocused.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Focus listener for an event card; copies the card's focused flag into the shared state on every
 * focus change.
 */
internal class TrackCardFocus(private val focusedState: MutableState<Boolean>) :
    (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) = setFocused(focusedState, focusState.isFocused)
}
