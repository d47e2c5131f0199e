/*
 * Turns key events on one My List channel tile into actions: OK goes through the shared OkPress
 * helper, MENU stores this tile's reference in menuFor, and the arrows call focusChannel or
 * focusPoster. The focus calls receive the grid state, row state, focus requester map and chanPos
 * or firstPoster unchanged. A target index is derived from i, the tile's position in channels.
 * True means the key was consumed, so handlers further out do not see it; unknown keys return
 * false.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.tv.Keys
import com.ixtato.player.ui.tv.OkPress

import kotlinx.coroutines.CoroutineScope

/**
 * Key handling for a single channel tile: OK plays or opens the menu, MENU
 * opens the menu, and the directions move focus along the row, to the rail
 * or down to the posters.
 */
internal class ChannelTileKeyHandler(
    private val ok: OkPress,
    private val r: com.ixtato.player.data.MediaRef,
    private val i: Int,
    private val rail: RailFocus,
    private val channels: List<com.ixtato.player.data.MediaRef>,
    private val titles: List<com.ixtato.player.data.MediaRef>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
    private val menuFor: MutableState<com.ixtato.player.data.MediaRef?>,
    private val chanPos: Int,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val row: LazyListState,
    private val focusRequesters: HashMap<String, FocusRequester>,
    private val firstPoster: Int,
) : (KeyEvent) -> Boolean {
    /**
     * OkPress is given both a play action, which gets the tile index and the whole channel list,
     * and a menu action holding this tile's reference, and it chooses which one runs.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // OK is offered to the press handler first; when it consumes the event, the plain key
        // branches below never run for that event.
        if (
            ok.handle(
                e,
                OkPlayAction(i = i, channels = channels, onPlay = onPlay),
                OkMenuAction(r = r, menuFor = menuFor),
            )
        ) return true
        // Only key-down events act; key-up falls through unhandled so the event can reach other
        // handlers.
        if (!Keys.down(e)) return false
        // Every handled branch returns true even when it moves nothing, for example Right on the
        // last tile.
        return when {
            // MENU writes this tile's reference through setMenuFor into the same menuFor state
            // that OkMenuAction is given.
            Keys.isMenu(e) -> {
                setMenuFor(menuFor = menuFor, value = r)
                true
            }
            e.key == Key.DirectionLeft -> {
                // The first tile hands focus back to the rail; any other tile steps one tile to
                // the left.
                if (i == 0) rail.focus("MYLIST")
                else focusChannel(channels, chanPos, scope, grid, row, focusRequesters, i - 1)
                true
            }
            e.key == Key.DirectionRight -> {
                // On the last tile Right is still consumed, so focus stays put instead of escaping
                // the row.
                if (i < channels.size - 1) focusChannel(
                    channels,
                    chanPos,
                    scope,
                    grid,
                    row,
                    focusRequesters,
                    i + 1,
                )
                true
            }
            e.key == Key.DirectionDown -> {
                // Down lands on the poster at the same index, clamped to the last poster; for
                // example, tile 5 with 3 titles focuses poster 2.
                if (titles.isNotEmpty()) focusPoster(
                    titles,
                    firstPoster,
                    scope,
                    grid,
                    row,
                    focusRequesters,
                    minOf(i, titles.size - 1),
                )
                // With an empty titles list Down is still consumed, so focus stays on the tile.
                true
            }
            // Up is swallowed so focus cannot leave the row upward.
            e.key == Key.DirectionUp -> true
            else -> false
        }
    }
}
