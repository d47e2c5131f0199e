/*
 * Stores the Home screen's scroll positions in HomeCache under homeKey when the effect is
 * disposed. This covers the outer row list and, for each card row under its key in cardLists, the
 * first visible index and offset. The values are read at dispose time, so they show the lists as
 * they were when the screen left composition.
 */
package com.ixtato.player.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import com.ixtato.player.data.HomeCache

class SaveHomeScroll(
    private val homeKey: String,
    private val rowList: LazyListState,
    private val cardLists: HashMap<String, LazyListState>,
) : DisposableEffectResult {
    /**
     * Saves the outer list position and every card row's index and offset under homeKey when the
     * effect leaves composition.
     */
    override fun dispose() {
        HomeCache.keepScroll(
            homeKey,
            HomeCache.Scroll(
                rowList.firstVisibleItemIndex,
                rowList.firstVisibleItemScrollOffset,
                cardLists.mapValues { it.value.firstVisibleItemIndex to it.value.firstVisibleItemScrollOffset },
            ),
        )
    }
}
