package com.ixtato.player.ui.tv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import com.ixtato.player.data.Graph
import com.ixtato.player.ui.EdgeWrap
import com.ixtato.player.ui.LoopList

/**
 * Loop and edge-wrap state of one lazy list: tracks d-pad presses, wraps around at the edges and
 * parks focus while a wrap scrolls the list.
 */
class LoopState internal constructor(private val list: LazyListState) {

    /** The data size the loop works with; set through [update]. */
    var size by mutableIntStateOf(0); private set

    /** Capacity of the list; set through [update]. */
    var capacity by mutableIntStateOf(0); private set

    /** Row that should take focus again after [update] re-anchored the scroll; -1 if none. */
    var pendingFocus by mutableIntStateOf(-1)
    var hasFocus = false
    var focusedRow = -1

    /** Whether the list loops; currently always false. */
    val looping: Boolean get() = false

    /** Item count of the virtual list. */
    val count: Int get() = if (looping) Int.MAX_VALUE else size

    /** Real row behind a virtual position; -1 if there is none. */
    fun real(index: Int): Int = when {
        // An empty list has no real rows, so every position maps to -1.
        index < 0 || size <= 0 -> -1
        looping -> LoopList.real(index, size)
        index < size -> index
        else -> -1
    }

    /**
     * Virtual position that shows row [row] nearest to the visible range (the row itself when not
     * looping).
     */
    fun positionFor(row: Int): Int {
        if (size <= 0) return 0
        val r = row.coerceIn(0, size - 1)
        if (!looping) return r
        // Nearest virtual slot of the row, measured from the middle of the visible items.
        val vis = list.layoutInfo.visibleItemsInfo
        // With nothing laid out yet, the row is placed from the fixed start offset that
        // homePosition also uses.
        if (vis.isEmpty()) return 1073741824 + r
        val mid = vis.first().index + (vis.last().index - vis.first().index) / 2
        return LoopList.nearest(r, size, mid)
    }

    /**
     * Canonical virtual position of a row for starting positions (the row itself when not looping).
     * For moves inside the list use [positionFor].
     */
    fun homePosition(row: Int): Int =
        if (size <= 0) 0 else if (looping) 1073741824 + row.coerceIn(0, size - 1) else row.coerceIn(0, size - 1)

    /** Last up/down key pressed and when, to detect repeated presses. */
    private var heldKey: Key? = null
    private var heldAt = 0L

    fun track(e: KeyEvent) {
        if (e.key != Key.DirectionUp && e.key != Key.DirectionDown) return
        val now = System.nanoTime() / 1_000_000
        when (e.type) {
            KeyEventType.KeyUp -> {
                // Releasing a different key leaves the held key as it is, so only the release of
                // that same key clears it.
                if (heldKey == e.key) heldKey = null
                repeat = false
            }
            KeyEventType.KeyDown -> {
                // A press counts as a repeat only if it is the same key as the last press, that
                // key was not released in between, and it came within HELD_STALE_MS.
                repeat = heldKey == e.key && now - heldAt < HELD_STALE_MS
                heldKey = e.key
                heldAt = now
            }
        }
    }

    /** Whether the last up/down press repeated the previous one within [HELD_STALE_MS]. */
    var repeat = false; private set

    /**
     * Handles a move from row [index] in direction [dir]: moves focus, shows [hint] at the edge or
     * wraps around. Ignored while a wrap runs.
     */
    suspend fun press(index: Int, dir: Int, hint: String, focus: suspend (Int) -> Unit) {
        // Presses during a wrap are dropped, so edge state is not changed while the list scrolls.
        if (wrapping) return
        val s = edge.step(index, dir, size, repeat, System.nanoTime() / 1_000_000)
        when (s.kind) {
            EdgeWrap.Kind.MOVE -> { hideHint(); focus(s.target) }
            EdgeWrap.Kind.HINT -> { hintShown = hint; Toasts.show(hint) }
            EdgeWrap.Kind.WRAP -> wrapTo(s.target, focus)
            EdgeWrap.Kind.STAY -> Unit
        }
    }

    /** Called when focus moved by other means: disarms the edge and hides the hint. */
    fun moved() { edge.disarm(); hideHint() }

    /** Edge detection for wrapping; [hintShown] is the hint toast currently shown. */
    private val edge = EdgeWrap()
    private var hintShown: String? = null
    private fun hideHint() { hintShown?.let(Toasts::hide); hintShown = null }

    /** True while a wrap scrolls the list; key events are swallowed and [parkFocus] can take focus. */
    var wrapping by mutableStateOf(false); private set
    /** Holds focus while a wrap scrolls the list. */
    val parkFocus = FocusRequester()
    private var parked = false

    private suspend fun wrapTo(target: Int, focus: suspend (Int) -> Unit) {
        hideHint()
        val info = list.layoutInfo
        val vis = info.visibleItemsInfo
        // The target counts as on screen only when it is fully visible.
        val onScreen = vis.firstOrNull { it.index == target }?.let {
            // A partly clipped item has a negative offset or ends past the viewport, so it does
            // not count as on screen.
            it.offset >= 0 && it.offset + it.size <= info.viewportEndOffset
        } == true
        // With no layout, disabled animations or a fully visible target, focus moves at once and
        // no parking is done.
        if (onScreen || vis.isEmpty() || !Graph.animationsEnabled) {
            focus(target); return
        }
        val first = vis.first().index
        val last = vis.last().index
        // The span is kept at 1 or more so the jump distance below never collapses to zero.
        val screen = (last - first + 1).coerceAtLeast(1)
        wrapping = true
        try {
            // Park focus first and wait a frame before scrolling.
            runCatching { parkFocus.requestFocus() }
            // This waits one frame after parking, before any scroll starts.
            withFrameNanos { }
            // Jump close to the target first so the animated scroll covers at most about a screen.
            if (target < first) {
                // Example: screen 5, target 2, first 40 gives from 7, so the animated scroll to 2
                // runs over 5 items instead of 38.
                val from = (target + screen).coerceAtMost(first)
                if (from < first) runCatching { list.scrollToItem(from) }
            } else {
                // Example: screen 5, first 0, target 50 gives from 41; the scroll starts about two
                // screens before the target, so the animation stays short.
                val from = (target - 2 * screen + 1).coerceAtLeast(first)
                if (from > first) runCatching { list.scrollToItem(from) }
            }
            runCatching { list.animateScrollToItem(target) }
            focus(target)
            // Focus still parked: hand it to the first visible row.
            if (parked) list.layoutInfo.visibleItemsInfo.firstOrNull()?.let { focus(it.index) }
        } finally {
            // This runs even when focus or a scroll throws, so key events are not swallowed
            // forever.
            wrapping = false
        }
    }

    /**
     * Modifier of the park spot: tracks key events, swallows them while a wrap runs and is only
     * focusable during a wrap.
     */
    fun parkable(): Modifier = Modifier
        .onPreviewKeyEvent { track(it); wrapping }
        .focusRequester(parkFocus)
        .onFocusChanged { parked = it.isFocused }
        .focusProperties { canFocus = wrapping }
        .focusable()

    /** Applies a new size and capacity without recording snapshot reads. */
    fun update(newSize: Int, newCapacity: Int = Snapshot.withoutReadObservation { capacity }) {
        Snapshot.withoutReadObservation {
            // Without this early return, re-applying the same values would still disarm the edge
            // and hide the hint on every call.
            if (newSize == size && newCapacity == capacity) return
            val wasLooping = looping
            val oldSize = size
            val first = list.firstVisibleItemIndex
            val offset = list.firstVisibleItemScrollOffset
            // A first visible item with no real row maps to -1, so it is raised to 0 to give a
            // valid anchor.
            val firstReal = if (oldSize > 0) real(first).coerceAtLeast(0) else 0
            if (size != newSize) {
                size = newSize
                edge.disarm()
                hideHint()
            }
            if (capacity != newCapacity) capacity = newCapacity
            // Re-anchor the scroll only when the loop mode changed or the list was empty.
            if (newSize <= 0 || looping == wasLooping && oldSize > 0) return
            // The offset is kept only when the old list had rows; a list that was empty has no
            // meaningful scroll offset, so the new anchor starts at 0.
            list.requestScrollToItem(homePosition(firstReal.coerceAtMost(newSize - 1)), if (oldSize > 0) offset else 0)
            // The focused row can be past the new end after a shrink, so it is clamped; the list
            // is known non-empty here, so newSize - 1 is at least 0.
            if (hasFocus && focusedRow >= 0) pendingFocus = focusedRow.coerceAtMost(newSize - 1)
        }
    }

    private companion object {
        /** Presses of the same key closer together than this count as repeats. */
        const val HELD_STALE_MS = 1_200L
    }
}
