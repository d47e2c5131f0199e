package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class MyListTabMyListTabClosure6x3x1x5x1x1x2x1x1(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Mirrors the tile's focus into state so the tile can restyle when focus arrives or
        // leaves.
        setFocused(focused, it.isFocused)
    }
}
