/*
 * Used as a launch block, so the scroll runs in the caller's coroutine scope and is cancelled
 * along with it.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

// Scrolls the given list back to its first item.
internal class ScrollSeriesToTop(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The animation suspends until the scroll ends, so this must run inside a launched
        // coroutine rather than directly in a callback.
        listState.animateScrollToItem(0)
    }
}
