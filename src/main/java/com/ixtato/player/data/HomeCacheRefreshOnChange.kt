/*
 * Keeps the home rows current. Nine data flows and an optional external kick channel all feed one
 * conflated poke channel. A loop waits for a poke or for the cache's due time, then pauses briefly
 * and calls refresh. Every watcher is a child coroutine of the given scope, so cancelling that
 * scope stops both the watchers and the loop. refresh is awaited inside the loop, so two refreshes
 * from this class never overlap.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Подписки + будильник: refresh по изменению любого источника или по наступлению срока due.
 */
internal class HomeCacheRefreshOnChange(
    private val scoped: String,
    private val pid: String,
    private val kicks: ReceiveChannel<Unit>?,
    private val refresh: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs until the scope is cancelled, refreshing on any source change or when the cache for
     * this pid falls due.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Conflated so any burst of changes leaves at most one pending wake-up.
        val poke = Channel<Unit>(Channel.CONFLATED)
        // drop(1) skips the value each flow emits on subscription, so only later changes poke, and
        // distinctUntilChanged ignores equal repeats; trySend on a conflated channel never
        // suspends.
        fun <T> Flow<T>.feed(): Job =
            scope.launch { distinctUntilChanged().drop(1).collect { poke.trySend(Unit) } }
        Graph.watch.all(scoped).feed()
        Graph.library.recent(scoped).feed()
        Graph.library.favorites(scoped).feed()
        Graph.webRecents.all(scoped).feed()
        Graph.home.layout(scoped).feed()
        Graph.groups.prefs(pid).feed()
        Graph.librarySeq.feed()
        SportsNow.changes.feed()
        AppStateSync.applied.feed()
        // Each kick becomes a poke; this forwarder ends when kicks is closed.
        if (kicks != null) scope.launch { for (ignored in kicks) poke.trySend(Unit) }
        while (true) {
            // Clamped to 1 s..30 min: an overdue cache retries after a second, a far deadline
            // still refreshes every half hour.
            val wait = (HomeCache.due(HomeCache.key(pid)) - System.currentTimeMillis()).coerceIn(1_000, 30 * 60_000)
            // Both a poke and a timeout lead to a refresh. For example, a due time 90 s ahead
            // gives a wait of 90000 ms, and one that passed 5 s ago gives -5000, clamped to 1000.
            withTimeoutOrNull(wait) { poke.receive() }
            // короткая пауза склеивает пачку изменений в одну сборку
            delay(300)
            // Discards a poke that arrived during the pause, already covered by this refresh.
            poke.tryReceive()
            // The due time is read again on the next pass, so a refresh that changes it also
            // changes the next wait.
            refresh()
        }
    }
}
