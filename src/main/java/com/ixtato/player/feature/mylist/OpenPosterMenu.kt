/*
 * Right-click action for a poster tile; setting the shared menu state makes MyList draw this
 * title's menu over the grid.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState

import com.ixtato.player.data.MediaRef

internal class OpenPosterMenu(private val r: MediaRef, private val menuFor: MutableState<MediaRef?>) : () -> Unit {
    override fun invoke() {
        // Marks r as the item whose menu is shown.
        setMenuTarget(menuFor, r);
    }
}
