package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState

internal class MyListTabMyListTabClosure6x3x1x5x1x1x2x4x1(
    private val r: com.ixtato.player.data.MediaRef,
    private val menuFor: MutableState<com.ixtato.player.data.MediaRef?>,
) : () -> Unit {
    override fun invoke() {
        // Opens the menu for r, the same as pressing MENU.
        setMenuFor(menuFor = menuFor, value = r)
    }
}
