package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.SportEvent

/**
 * Opens this event's menu, the same as OpenMenuAction but with a Unit block body.
 */
internal class SportsTabSportsTabClosure7x3x1x7x4x4x1(
    private val e: SportEvent,
    private val menuForState: MutableState<SportEvent?>,
) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuForState, e)
    }
}
