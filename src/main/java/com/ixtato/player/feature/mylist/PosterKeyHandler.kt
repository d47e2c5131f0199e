/*
 * Handles the D-pad and OK for one poster of the My List grid, where i is the poster's index among
 * titles. OK goes to OkPress first. Other keys act only on key-down and move focus by index
 * through focusPoster or focusChannel, or hand it to the rail. Every arrow is consumed even when
 * no move happens. A poster's grid index is firstPoster + i.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.shell.RailFocus
import com.ixtato.player.ui.tv.OkPress

import kotlinx.coroutines.CoroutineScope

internal class PosterKeyHandler(private val ok: OkPress, private val r: MediaRef, private val i: Int, private val rail: RailFocus, private val titles: List<MediaRef>, private val channels: List<MediaRef>, private val onOpenSeries: (Long, String?) -> Unit, private val onOpenMovie: (Long, String?) -> Unit, private val menuFor: MutableState<MediaRef?>, private val firstPoster: Int, private val scope: CoroutineScope, private val grid: LazyGridState, private val row: LazyListState, private val focus: HashMap<String, FocusRequester>, private val chanPos: Int) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Seven columns per row; the column checks below assume the grid lays out titles with this
        // same count.
        val cols = 7;
        var it = e;
        // OK handling runs before the key-down check, so OkPress sees every event phase itself.
        if (ok.handle(it, { open(onOpenSeries, onOpenMovie, r) }, { setMenuTarget(menuFor, r) })) return true;
        // Key-up and other phases return false, so handlers further out still see them.
        if (!com.ixtato.player.ui.tv.Keys.down(it)) return false;
        // MENU opens the same remove menu as a right click.
        if (com.ixtato.player.ui.tv.Keys.isMenu(it)) {
            setMenuTarget(menuFor, r);
            return true
        } else if (it.key == Key.DirectionLeft) {
            // Column 0 has no left neighbour, so focus leaves the grid for the "MYLIST" rail
            // entry.
            if (i % cols == 0) rail.focus("MYLIST") else focusPoster(titles, firstPoster, scope, grid, row, focus, i - 1);
            return true
        } else if (it.key == Key.DirectionRight) {
            // Stops at the row's last column or the last title, so Right never wraps to the next
            // row.
            if (i % cols < cols - 1 && i < titles.size - 1) focusPoster(titles, firstPoster, scope, grid, row, focus, i + 1);
            return true
        } else if (it.key == Key.DirectionUp) {
            // From the first row, Up moves to the channel at the same index, clamped to the last
            // channel; with no channels the key is still consumed.
            if (i >= cols) focusPoster(titles, firstPoster, scope, grid, row, focus, i - cols) else if (!channels.isEmpty()) focusChannel(channels, chanPos, scope, grid, row, focus, Math.min(i, channels.size - 1));
            return true
        } else if (it.key == Key.DirectionDown) {
            // If no title sits directly below but a shorter last row exists, focus jumps to the
            // final title. Example: 10 titles, i = 5: 12 is out of range, row 1 > row 0, so focus
            // goes to 9.
            if (i + cols < titles.size) focusPoster(titles, firstPoster, scope, grid, row, focus, i + cols) else if ((titles.size - 1) / cols > i / cols) focusPoster(titles, firstPoster, scope, grid, row, focus, titles.size - 1);
            return true
        } else {
            // Unhandled keys return false, so they pass to the parent layouts.
            return false
        }
    }
}
