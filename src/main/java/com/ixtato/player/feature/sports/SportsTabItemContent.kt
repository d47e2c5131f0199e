/*
 * Renders one sports match as a focusable card inside a lazy grid, serving as the item-content
 * lambda for each grid index. Each call looks up the event, computes its slot number, and builds a
 * play action, a menu action and a key handler from the shared state passed in. Focus requesters
 * live in the shared focus map under "card:" plus the event id, so other code can move focus to a
 * card by key. Card scale, dimming and frame follow local focus state and the loaded channel map,
 * while league and sport labels come from the optional sports data.
 */
package com.ixtato.player.feature.sports

import android.content.Context
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportLeague
import com.ixtato.player.core.net.SportsData
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.SportsGroup
import com.ixtato.player.data.SportsTab
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.SportsCardContent
import com.ixtato.player.ui.sportsCardFrame
import com.ixtato.player.ui.sportsCardSize
import com.ixtato.player.ui.tv.OkPress
import com.ixtato.player.ui.tv.mouseActions
import kotlinx.coroutines.CoroutineScope

/** Grid item content: a single focusable card for one match. */
class SportsTabItemContent(
    private val items: List<SportEvent>,
    private val base: Int,
    private val g: SportsGroup,
    private val surface: Color,
    private val line: Color,
    private val ctx: Context,
    private val now: Long,
    private val client: XtreamClient,
    private val shownEvents: List<SportEvent>,
    private val onPlay: (MediaRef) -> Unit,
    private val slots: ArrayList<SportsTabSlot>,
    private val rail: RailFocus,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val focus: HashMap<String, FocusRequester>,
    private val leaguesRow: Boolean,
    private val leagueNow: String?,
    private val leaguesShown: List<SportLeague>,
    private val sportNow: String?,
    private val channels: MutableState<Map<Long, LiveStream>>,
    private val menuFor: MutableState<SportEvent?>,
    private val d0: SportsData?,
    private val accent: Color,
    private val myTeams: State<Set<String>>,
    private val tab: MutableState<SportsTab>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    // One requester per key, shared through the focus map
    private fun fr(key: String): FocusRequester = focus.getOrPut(key) { FocusRequester() }

    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Index is relative to items; an index outside its bounds throws.
        val e = items[index]
        // Slot is base plus the event's position in the group, e.g. base 10 and position 2 give
        // 12; an event absent from g.events gives base - 1.
        val slot = base + g.events.indexOf(e)
        // Per-card focus flag, handed to TrackCardFocus, drives the 1.03 scale and the frame
        // style.
        val focused = remember { mutableStateOf(false) }
        // Remembered so the same OkPress instance survives recomposition and is the one the key
        // handler holds.
        val ok = remember { OkPress() }
        // Channel list is loaded but this event's stream isn't in it
        val missing = channels.value.isNotEmpty() && !channels.value.containsKey(e.streamId)
        // Rebuilt whenever a keyed input changes; channels is passed as state rather than as a
        // key, so the action reads its current value.
        val play = remember(ctx, now, client, shownEvents, onPlay, e) {
            PlayEventOnClick(e, ctx, now, client, shownEvents, onPlay, channels)
        }
        // Keyed only on the event, so the same menu action is reused until the card shows another
        // match.
        val menu = remember(e) { OpenEventMenu(e, menuFor) }
        // An empty channel map means no list is loaded, so cards stay fully opaque until there is
        // something to check against.
        Box(
            Modifier
                .sportsCardSize(138.dp)
                .scale(if (focused.value) 1.03f else 1f)
                .alpha(if (missing) 0.55f else 1f)
                .sportsCardFrame(focused.value, surface, line)
                .focusRequester(fr("card:" + e.id))
                .onFocusChanged(remember { TrackCardFocus(focused) })
                .onKeyEvent(
                    remember(
                        ok, ctx, now, client, shownEvents, onPlay, e, slots, rail, scope,
                        grid, focus, leaguesRow, leagueNow, leaguesShown, sportNow, slot
                    ) {
                        // Slot is among the remember keys, so the handler is rebuilt when the
                        // event moves within its group.
                        EventCardKeyHandler(
                            ok, e, slot, ctx, now, client, shownEvents, onPlay, channels, menuFor,
                            slots, rail, scope, grid, focus, leaguesRow, leagueNow, leaguesShown, sportNow
                        )
                    }
                )
                .focusable()
                .mouseActions(play, null, menu)
        ) {
            // With no sports data the league is null and the sport label falls back to an empty
            // string.
            val league = d0?.league(e.league)
            val label = d0?.sport(e.sport)?.label ?: ""
            // The final flag is true only on the TOMORROW and MY_TEAMS tabs.
            SportsCardContent(
                e,
                league,
                label,
                now,
                accent,
                myTeams.value,
                true,
                Modifier.fillMaxSize(),
                tab.value == SportsTab.TOMORROW || tab.value == SportsTab.MY_TEAMS,
            )
        }
    }
}
