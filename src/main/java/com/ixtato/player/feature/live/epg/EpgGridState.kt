/*
 * Holds the observable state of an EPG grid: channel rows, a time window with a movable view start
 * and cursor time, and focus bookkeeping for a looping lazy list. submit resets the view and
 * cursor to the current time, while reorder and updateEpgFor only replace rows. pan and jumpDay
 * move the view and cursor within a retention range around now. Focus calls map row indices
 * through LoopState to list positions before focusItem scrolls and requests focus.
 */
package com.ixtato.player.feature.live.epg

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Programme
import com.ixtato.player.ui.tv.LoopState

class EpgGridState {
    var rows: List<EpgRow> by mutableStateOf(emptyList())
        private set
    var playingKey by mutableStateOf<String?>(null)
    var windowStart by mutableLongStateOf(0L)
        private set
    var viewStart by mutableLongStateOf(0L)
        private set
    var cursorTime by mutableLongStateOf(0L)
        private set
    var focusedIndex by mutableStateOf(-1)
        internal set
    var resumeKey: String? = null
    var showNumbers by mutableStateOf(true)
    var showLogos by mutableStateOf(true)
    var showBadges by mutableStateOf(true)
    val list = LazyListState()
    val loop = LoopState(list)
    internal val requesters = HashMap<Int, FocusRequester>()
    internal val requestedEpg = HashSet<Long>()
    internal val requestedFull = HashSet<Long>()
    /**
     * Visible time span in minutes; 210 gives a 12,600,000 ms window, used by maxViewStart and
     * needsFull.
     */
    internal var windowMinutes by mutableStateOf(210)

    fun submit(newRows: List<EpgRow>, newWindowStart: Long, newPlayingKey: String?) {
        // LoopState is told the new size so its positions match the new rows.
        rows = newRows; loop.update(newRows.size)
        windowStart = newWindowStart; viewStart = newWindowStart
        cursorTime = System.currentTimeMillis()
        playingKey = newPlayingKey
    }
    fun reorder(newRows: List<EpgRow>) { rows = newRows; loop.update(newRows.size) }

    fun forgetEpg(sid: Long) { requestedEpg.remove(sid); requestedFull.remove(sid) }
    fun updateEpgFor(sid: Long, programmes: List<Programme>) {
        if (programmes.isEmpty()) return
        val idx = rows.indexOfFirst { it.streamId == sid }
        if (idx < 0) return
        // A new list is assigned so the state change is observed; empty programme lists are
        // ignored above, which keeps existing data.
        rows = rows.toMutableList().also { it[idx] = it[idx].copy(programmes = programmes) }
    }

    suspend fun scrollToKey(key: String?) {
        val idx = key?.let { k -> rows.indexOfFirst { it.ref.key == k } } ?: -1
        // An unknown or null key falls back to row 0, and scroll failures are swallowed.
        runCatching { list.scrollToItem(loop.homePosition(idx.takeIf { it >= 0 } ?: 0)) }
    }

    suspend fun focusAnchor() {
        if (rows.isEmpty()) return
        // The resume key wins; otherwise the playing row, or row 0 if neither matches.
        val idx = resumeKey?.let { rk -> rows.indexOfFirst { it.ref.key == rk } }?.takeIf { it >= 0 }
            ?: rows.indexOfFirst { it.ref.key == playingKey }.coerceAtLeast(0)
        focusRow(idx)
    }

    suspend fun focusRow(index: Int) {
        if (rows.isEmpty()) return
        focusItem(loop.positionFor(index.coerceIn(0, rows.size - 1)))
    }

    internal suspend fun focusItem(idx: Int) {
        if (rows.isEmpty()) return
        val info = list.layoutInfo
        val first = info.visibleItemsInfo.firstOrNull()?.index ?: -1
        val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        val visibleItem = info.visibleItemsInfo.firstOrNull { it.index == idx }
        val fullyOnScreen = visibleItem != null &&
            visibleItem.offset >= 0 &&
            visibleItem.offset + visibleItem.size <= info.viewportEndOffset
        // Scrolls only when the item is not fully visible and not strictly between the first and
        // last visible items, landing two items above it, e.g. item 10 scrolls to 8.
        if (!fullyOnScreen && idx !in (first + 1) until last) {
            runCatching { list.scrollToItem((idx - 2).coerceAtLeast(0)) }
        }
        // The row's requester may only appear after composition, so retry over a few frames.
        repeat(10) {
            val fr = requesters[idx]
            // A request on a requester not yet attached returns false (or throws).
            if (fr != null && runCatching { fr.requestFocus() }.getOrDefault(false)) return
            withFrameNanos { }
        }
    }

    /**
     * Retention is never less than one day.
     */
    private fun retentionMs(): Long = Graph.epgRetentionMs.coerceAtLeast(86_400_000L)
    private fun minViewStart(): Long = floor30(System.currentTimeMillis() - retentionMs())
    private fun maxViewStart(): Long =
        floor30(System.currentTimeMillis() + retentionMs()) - windowMinutes * 60_000L

    fun cursorProg(row: EpgRow): Programme? =
        row.programmes.firstOrNull { it.startMs <= cursorTime && cursorTime < it.stopMs }

    fun jumpDay(dir: Int) {
        val now = System.currentTimeMillis()
        var t = cursorTime + dir * 86_400_000L
        // A step that crosses now stops at now, e.g. a cursor at now+10h with dir -1 gives
        // now-14h, which becomes now.
        if ((cursorTime > now && t < now) || (cursorTime < now && t > now)) t = now
        // Keeps a 30-minute margin inside the retention edges.
        t = t.coerceIn(now - retentionMs() + 1_800_000L, now + retentionMs() - 1_800_000L)
        cursorTime = t
        viewStart = if (t == now) windowStart else floor30(t).coerceIn(minViewStart(), maxViewStart())
    }

    fun pan(steps: Int) {
        // The upper bound is raised to at least the lower so coerceIn cannot get an inverted
        // range.
        viewStart = (viewStart + steps * 1_800_000L).coerceIn(minViewStart(), maxViewStart().coerceAtLeast(minViewStart()))
        // At or before windowStart the cursor follows the current time; otherwise it sits at
        // viewStart.
        cursorTime = viewStart.coerceAtLeast(windowStart).let { if (it == windowStart) System.currentTimeMillis() else it }
    }

    internal fun needsFull(row: EpgRow): Boolean {
        if (row.streamId <= 0) return false
        val lastStop = row.programmes.lastOrNull()?.stopMs ?: 0L
        val firstStart = row.programmes.firstOrNull()?.startMs ?: Long.MAX_VALUE
        // Rows with no programmes always qualify; add returns false for an id already requested,
        // so each stream is reported once until forgetEpg clears it.
        return (viewStart + windowMinutes * 60_000L > lastStop || viewStart < firstStart) &&
            requestedFull.add(row.streamId)
    }
}
