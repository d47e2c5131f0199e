/*
 * Brings the settings row at a given index on screen and gives it focus, run as a coroutine block
 * after the rows change. It waits one frame, scrolls only when the row is not among the visible
 * items, then asks the row's requester, taken from the shared index-keyed map, once per frame.
 */
package com.ixtato.player.feature.settings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Scrolls the row into view if needed, then retries focusing it for up to 10 frames.
internal class ScrollAndFocusRow(
    private val listState: LazyListState,
    private val at: Int,
    private val focus: HashMap<Int, FocusRequester>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The rebuilt rows compose on the next frame; until then the requester may point at an old row.
        withFrameNanos { }
        // Only an index in visibleItemsInfo counts, so a row already on screen is not scrolled
        // again.
        val visible = listState.layoutInfo.visibleItemsInfo.any { it.index == at }
        // A scroll failure is ignored so the focus retries below still run.
        if (!visible) {
            try {
                listState.scrollToItem(at)
            } catch (e: Throwable) {
            }
        }
        // Returns on the first successful request; after 10 frames without one it gives up
        // silently.
        repeat(10) {
            focus[at]?.let { req ->
                try {
                    // A request fails (false or a throw) before the row's focus node is attached,
                    // so it is retried on the next frame.
                    if (req.requestFocus()) return
                } catch (e: Throwable) {
                }
            }
            withFrameNanos { }
        }
    }
}
