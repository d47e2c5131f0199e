/*
 * A focus listener that copies whether a channel tile now holds focus into a shared Boolean state
 * each time its focus changes.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TrackChannelTileFocus(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Mirrors the tile's focus into state so the tile can restyle when focus arrives or
        // leaves.
        setFocused(focused, it.isFocused)
    }
}
