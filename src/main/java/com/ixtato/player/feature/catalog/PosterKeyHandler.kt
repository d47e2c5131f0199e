/*
 * Turns D-pad keys on the poster at grid index i into focus moves, treating the grid as rows of
 * span cells in reading order. span must be positive, because every column and row check divides
 * by it. In the favourites view, Alt combinations become a signed step that goes to moveFavourite
 * together with the shared lock, state holders and focus map. Plain arrows either move focus
 * inside the grid through focusPoster or leave the grid. Left from column 0 goes to the category
 * column, and Up from row 0 goes to the genre chips or to the search field. Every arrow this
 * handler recognises is consumed whether or not focus actually moved.
 */
package com.ixtato.player.feature.catalog

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import com.ixtato.player.core.net.Category
import com.ixtato.player.data.GenreSplit
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.tv.CategoryColumnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/** The poster grid's key handler.
 *  In favourites, Alt+←/→/↑/↓/Home moves the favourite; plain arrows
 *  navigate the grid. */
internal class PosterKeyHandler(
    private val span: Int,
    private val p: PosterItem,
    private val i: Int,
    private val items: List<PosterItem>,
    private val genreChips: List<GenreSplit.Chip>,
    private val itemsScope: LazyGridItemScope,
    private val itemsCatDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val moveLock: Mutex,
    private val pid: String,
    private val isSeries: Boolean,
    private val ctx: Context,
    private val tab: String,
    private val client: XtreamClient,
    private val continueOf: ConcurrentHashMap<String, Pair<String, Float>>,
    private val groupDelegate: MutableState<List<XtreamClient>>,
    private val allItemsDelegate: MutableState<List<PosterItem>>,
    private val genreFilterDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val catsDelegate: MutableState<List<Category>>,
    private val selectedDelegate: MutableState<String>,
    private val gridState: LazyGridState,
    private val posterFocus: HashMap<PosterItem, FocusRequester>,
    private val enterAfterLoadDelegate: MutableState<String>,
    private val catState: CategoryColumnState,
    private val genreFocusReqs: Map<String, FocusRequester>,
    private val searchFocus: FocusRequester
) : (KeyEvent) -> Boolean {

    /**
     * Returns true when the key is consumed, so the grid's default focus search never runs for
     * handled keys; unhandled keys return false and fall through.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Alt+arrows / Alt+Home move the focused favourite (favourites category only).
        val favMove = if (e.isAltPressed && itemsCatDelegate.value == "__fav__") when (e.key) {
                // Steps are index offsets in the row-major grid: with span 5, Left is -1 and Alt+↑
                // is -5.
                Key.DirectionLeft -> -1
                Key.DirectionRight -> 1
                Key.DirectionUp -> -span        // Alt+↑: one row up
                Key.DirectionDown -> span       // Alt+↓: one row down
                Key.MoveHome -> Int.MIN_VALUE   // Alt+Home: jump to top
                else -> null
            } else null
        // Any Alt+arrow or Alt+Home in favourites is consumed here, even at a grid edge, so it
        // never also navigates.
        if (favMove != null) {
            // The poster is identified to moveFavourite by p.key, and every cell's handler
            // receives the same moveLock.
            moveFavourite(scope, moveLock, pid, isSeries, ctx, tab,
                itemsCatDelegate, client, continueOf,
                groupDelegate, allItemsDelegate, genreFilterDelegate, statusDelegate, catsDelegate,
                selectedDelegate, items, gridState, span, posterFocus,
                p.key, favMove)
            // Consuming the event keeps the plain-arrow branch below from moving focus while the
            // favourite moves.
            return true
        }
        return when (e.key) {
            // The column is i % span: with span 5, index 10 is in column 0 and leaves the grid,
            // while index 11 moves to 10.
            Key.DirectionLeft ->
                // First column leaves the grid: focus the selected category row.
                if (i % span == 0) {
                    focusSelectedCategory(scope, enterAfterLoadDelegate, catState, catsDelegate, selectedDelegate)
                    true
                } else {
                    focusPoster(items, scope, gridState, span, posterFocus, i - 1)
                    true
                }
            // With span 5 and 12 items, index 9 is in the last column and stays, index 11 is the
            // last item and stays, and index 7 moves to 8.
            Key.DirectionRight -> {
                // Right stops at the last column and at the last item, but still returns true, so
                // focus never wraps to the next row.
                if (i % span != span - 1 && i < items.size - 1) {
                    focusPoster(items, scope, gridState, span, posterFocus, i + 1)
                }
                true
            }
            // The first row is i < span; below it, Up moves back one full row, so with span 5
            // index 7 goes to 2.
            Key.DirectionUp ->
                if (i < span) {
                    // First row escapes to the genre filter row; with no chips
                    // to escape to, focus goes to the search field instead.
                    if (genreChips.size > 1) {
                        // Only more than one chip counts as a genre row, so a single chip behaves
                        // like no chips at all.
                        focusGenreRow(genreFocusReqs, genreFilterDelegate)
                    } else {
                        // runCatching swallows the failure requestFocus throws when the search
                        // field is not attached.
                        itemsScope.runCatching { searchFocus.requestFocus() }
                    }
                    true
                } else {
                    focusPoster(items, scope, gridState, span, posterFocus, i - span)
                    true
                }
            // With span 5 and 12 items, row 2 holds only 10 and 11. From 6, Down goes to 11. From
            // 7, 12 is past the end, but row 2 lies below row 1, so focus falls to 11. From 10, no
            // row lies below and focus stays.
            Key.DirectionDown -> {
                val downI = i + span
                if (downI < items.size) {
                    focusPoster(items, scope, gridState, span, posterFocus, downI)
                } else if ((items.size - 1) / span > i / span) {
                    // A short last row has no card directly below, so fall
                    // to the last item.
                    focusPoster(items, scope, gridState, span, posterFocus, items.size - 1)
                }
                // Down is always consumed, so pressing it on the bottom row leaves focus in place.
                true
            }
            else -> false
        }
    }
}
