/*
 * Removes a Continue card and brings focus back to its row. The card's key is hidden in the watch
 * store for the current profile. Then the Home rows are refreshed, and the new list reaches
 * rowsState through TakeRowsAfterRemove. After two frames, the card at column at in row ri is
 * focused, so focus is looked up in the refreshed rows. The CoroutineScope argument is unused,
 * because focusCard gets the scope held by the constructor.
 */
package com.ixtato.player.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.ixtato.player.data.Graph
import com.ixtato.player.data.XtreamClient

import kotlinx.coroutines.CoroutineScope

internal class RemoveContinueCard(
    private val client: XtreamClient,
    private val card: HomeCard,
    private val ri: Int,
    private val at: Int,
    private val home: DeskHomeRows,
    private val rowsState: MutableState<List<HomeRowUi>>,
    private val scope: CoroutineScope,
    private val rowList: LazyListState,
    private val cardLists: HashMap<String, LazyListState>,
    private val cardFocus: HashMap<Pair<Int, Int>, FocusRequester>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Hides the card under the current profile's scope, using removeKey when present and
        // falling back to key otherwise.
        Graph.watch.hide(Graph.scoped(client.profile.id), card.removeKey ?: card.key)
        // A failed or slow refresh is swallowed so focus is still restored afterwards; 4000L is
        // passed through as given.
        runCatching { home.update(4000L, TakeRowsAfterRemove(rowsState)) }
        // Wait two frames before moving focus back to the row.
        repeat(2) { withFrameNanos { } }
        // A negative column is clamped to 0 so focus lands on the row's first card.
        focusCard(scope, rowsState, rowList, cardLists, cardFocus, ri, at.coerceAtLeast(0))
    }
}
