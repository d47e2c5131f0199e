package com.ixtato.player.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * A looping category rail. The [list] holds virtual positions, and the [loop]
 * maps each category index to its position in the list.
 */
class CategoryColumnState {
    val list = LazyListState()
    val loop = LoopState(list)

    /** Focus requester keyed by virtual position so we can move focus up/down
     *  past a scrolled, off-screen category. */
    internal val focus = HashMap<Int, FocusRequester>()

    /**
     * Scrolls the rail so category index [index] is laid out and focusable.
     * Mirrors the [focusItem] bring-into-view + `requestFocus`-with-retry logic,
     * but takes a category index instead of a virtual position.
     *
     * No-op when the list is empty; the category is clamped into `0..count-1`.
     */
    suspend fun focus(index: Int, count: Int) {
        if (count <= 0) return
        focusItem(loop.positionFor(index.coerceIn(0, count - 1)))
    }

    /** Brings virtual position [i] into view and focuses it, retrying for up to
     *  10 frames until its focus requester is available. */
    internal suspend fun focusItem(i: Int) {
        val layout = list.layoutInfo
        val visible = layout.visibleItemsInfo
        val firstIdx = visible.firstOrNull()?.index ?: -1
        val lastIdx = visible.lastOrNull()?.index ?: -1
        val target = visible.firstOrNull { it.index == i }
        val fullyVisible = target != null &&
            target.offset >= 0 && target.offset + target.size <= layout.viewportEndOffset
        // Scrolls only when the target is clipped or off-screen and not strictly between the first
        // and last visible items, so a partly clipped edge item still triggers a scroll.
        if (!fullyVisible && i !in (firstIdx + 1) until lastIdx) {
            // Lands the target about three rows below the top for context; position 0..2 clamps to
            // 0. Scroll failures are swallowed so the focus retry still runs.
            runCatching { list.scrollToItem((i - 3).coerceAtLeast(0)) }
        }
        // The requester is registered only once the item is composed, which may lag the scroll by
        // a frame or more; after 10 frames the call gives up silently.
        repeat(10) {
            val fr = focus[i]
            // A request on a requester not yet attached returns false (or throws).
            if (fr != null && runCatching { fr.requestFocus() }.getOrDefault(false)) return
            withFrameNanos { }
        }
    }
}
