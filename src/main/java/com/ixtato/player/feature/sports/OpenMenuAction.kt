/*
 * Packs one sport event and a menu state into a no-argument callback that passes both to
 * setMenuFor.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.SportEvent

internal class OpenMenuAction(
    private val e: SportEvent,
    private val menuForState: MutableState<SportEvent?>,
) : () -> Unit {
    override fun invoke() = setMenuFor(menuForState, e)
}
