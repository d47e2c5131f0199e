/*
 * Answers key events for one event card, using the values of the composition that built it. An OK
 * press goes first to OkPress, with PlayEventAction for a short press and OpenMenuAction for a
 * long one. A key-down that OK did not take is either the menu key or is handed to moveCard with
 * this card's slot, which moves focus across the card grid.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportLeague

/**
 * Key handling for an event card: OK plays or opens the menu, the menu key opens the menu,
 * other key-downs move focus between cards.
 */
internal class EventCardKeyHandler(
    private val ok: com.ixtato.player.ui.tv.OkPress,
    private val e: SportEvent,
    private val slot: Int,
    private val ctx: android.content.Context,
    private val now: Long,
    private val client: com.ixtato.player.data.XtreamClient?,
    private val shownEvents: List<SportEvent>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
    private val channelsState: MutableState<Map<Long, LiveStream>>,
    private val menuForState: MutableState<SportEvent?>,
    private val slots: java.util.ArrayList<SportsTabSlot>,
    private val rail: com.ixtato.player.feature.shell.RailFocus,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val grid: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val focus: HashMap<String, FocusRequester>,
    private val leaguesRow: Boolean,
    private val leagueNow: String?,
    private val leaguesShown: List<SportLeague>,
    private val sportNow: String?,
) : (KeyEvent) -> Boolean {
    /**
     * The OK handler runs first, so a press it consumes never reaches the key-down branch below.
     */
    override fun invoke(ev: KeyEvent): Boolean {
        // A short OK press plays the event and a long press opens its menu. When this returns true
        // the event is consumed.
        if (
            ok.handle(
                ev,
                onShort = PlayEventAction(e, ctx, now, client, shownEvents, onPlay, channelsState),
                onLong = OpenMenuAction(e, menuForState),
            )
        )
            return true
        // Key-ups that OK did not take are reported unhandled, so each arrow press moves focus
        // only once.
        val down = com.ixtato.player.ui.tv.Keys.down(ev)
        if (!down) return false
        // moveCard returns false for keys other than the four arrows and for a slot missing from
        // slots, so those keys reach other handlers.
        return when {
            // The menu key opens the same menu as a long OK press.
            com.ixtato.player.ui.tv.Keys.isMenu(ev) -> {
                // setMenuFor keeps the menu closed for an event without teams, but the key is
                // still reported as handled.
                setMenuFor(menuForState, e)
                true
            }
            else ->
                moveCard(
                    slots,
                    rail,
                    scope,
                    grid,
                    focus,
                    leaguesRow,
                    leagueNow,
                    leaguesShown,
                    sportNow,
                    slot,
                    ev.key,
                )
        }
    }
}
