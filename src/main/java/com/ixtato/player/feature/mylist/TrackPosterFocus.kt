/*
 * A focus listener for a poster that writes whether it holds focus into a Boolean state that the
 * poster can read.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TrackPosterFocus(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(p1: FocusState) {
        // Mirrors the node's current focus into state on every focus change.
        setFocused(focused, p1.isFocused);
    }
}
