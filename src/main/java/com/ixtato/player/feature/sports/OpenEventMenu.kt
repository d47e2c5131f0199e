/*
 * Goes through setMenuFor, so an event without teams closes the menu instead of opening it.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.SportEvent

/**
 * Opens this event's menu, the same as OpenMenuAction but with a Unit block body.
 */
internal class OpenEventMenu(
    private val e: SportEvent,
    private val menuForState: MutableState<SportEvent?>,
) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuForState, e)
    }
}
