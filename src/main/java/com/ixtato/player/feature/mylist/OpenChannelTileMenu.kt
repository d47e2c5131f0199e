/*
 * Right-click action for a favourite channel tile: setting the shared menu state makes MyList draw
 * the item menu for this channel.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState

internal class OpenChannelTileMenu(
    private val r: com.ixtato.player.data.MediaRef,
    private val menuFor: MutableState<com.ixtato.player.data.MediaRef?>,
) : () -> Unit {
    override fun invoke() {
        // Opens the menu for r, the same as pressing MENU.
        setMenuFor(menuFor = menuFor, value = r)
    }
}
