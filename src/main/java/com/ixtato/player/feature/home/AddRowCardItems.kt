/*
 * Adds the cards of one home row to a LazyRow. It is invoked with the row's LazyListScope and
 * registers one lazy item per card, keyed through CardKeyAtIndex with CardItemKey. Each item is
 * drawn by building a HomeCardItem and calling it with the item scope and index. That HomeCardItem
 * gets the same shared focus map, scroll states, menu states, rows state and move lock as every
 * other row. This class holds no state of its own. Passing the same objects to every card is what
 * lets focusCard, moveCard and the dashboard's menus find and move any card on the screen.
 */
package com.ixtato.player.feature.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.shell.RailFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Fills the lazy row with one item per card of the given home row.
internal class AddRowCardItems(
    private val row: HomeRowUi,
    private val cardFocus: HashMap<Pair<Int, Int>, FocusRequester>,
    private val ri: Int,
    private val accent: Long,
    private val scope: CoroutineScope,
    private val moveLock: Mutex,
    private val client: XtreamClient,
    private val rowsState: MutableState<List<HomeRowUi>>,
    private val home: DeskHomeRows,
    private val rowList: LazyListState,
    private val cardLists: HashMap<String, LazyListState>,
    private val rail: RailFocus,
    private val heroOn: Boolean,
    private val list: List<HomeRowUi>,
    private val cardMenuForState: MutableState<Pair<Int, HomeCard>?>,
    private val continueMenuForState: MutableState<Pair<Int, HomeCard>?>,
    private val heroPlayFocus: FocusRequester,
    private val editFocus: FocusRequester,
) : (LazyListScope) -> Unit {
    /**
     * Builds one lazy item per card of this row, passing every shared focus, menu and row state
     * through so each card can act on the same home data.
     */
    override fun invoke(lazyRow: LazyListScope) {
        // ri, this row's position in the rows list, is passed to every card: paired with the card
        // index, it forms the cardFocus key that focusCard looks up later. The two must therefore
        // count rows the same way the dashboard's list does.
        val items = row.cards
        // The key function is always set, so the null branch below never runs; keys must stay
        // unique within the row, since the lazy list rejects duplicate keys.
        val key: ((Int, HomeCard) -> Any)? = CardItemKey
        // The item count is read once from the cards list; the key and content lambdas index that
        // same list, so it must not shrink before they run.
        lazyRow.items(
            count = items.size,
            key = if (key != null) CardKeyAtIndex(key, items) else null,
            contentType = NoCardContentType(items),
        ) { index ->
            // The card content is called inside this lambda, never passed as a function value.
            HomeCardItem(
                items,
                cardFocus,
                ri,
                row,
                accent,
                scope,
                moveLock,
                client,
                rowsState,
                home,
                rowList,
                cardLists,
                rail,
                heroOn,
                list,
                cardMenuForState,
                continueMenuForState,
                heroPlayFocus,
                editFocus,
            )(this, index)
        }
    }
}
