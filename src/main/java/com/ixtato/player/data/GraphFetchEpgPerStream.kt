/*
 * Serves as the per-stream body run inside a coroutineScope: one child coroutine is launched per
 * stream, and all of them share the caller's done counter and last-percent holder, so progress
 * adds up across every child. Freshness is judged against the single now passed in, so all
 * channels use the same cutoff.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.yield

/**
 * Fetches guide data for each stream, at most six at a time, skipping channels whose stored
 * guide is still fresh, and reports progress through [Graph._prewarmStatus]. A failure on one
 * channel is ignored and still counts towards the progress.
 */
internal class GraphFetchEpgPerStream(
    private val streams: List<LiveStream>,
    private val done: AtomicInteger,
    private val total: Int,
    private val lastPct: AtomicReference<Int?>,
    private val pid: String,
    private val now: Long,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns once every child is launched; the enclosing coroutineScope is what waits for them to
     * finish.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Caps concurrent guide fetches at six; launches beyond that wait for a permit.
        val sem = Semaphore(6)
        // Every stream gets its coroutine up front, so 300 streams create 300 children while only
        // six hold a permit.
        streams.forEach { s ->

            scope.launch {
                sem.withPermit {
                    runCatching {
                        val known = Graph.localDb.hasFreshEpg(pid, s.streamId, now)
                        if (!known) {
                            // At most 12 programmes are requested per channel.
                            val progs = client.epg.programmes(s.streamId, limit = 12)

                            // An empty reply writes nothing for that channel.
                            if (progs.isNotEmpty()) Graph.localDb.upsertEpgFor(pid, s.streamId, progs)
                            // Brief pause after each fetch, still holding the permit.
                            delay(5)
                        }
                    }

                    // Counted outside runCatching, so failed channels still advance progress and
                    // the count reaches total.
                    val d = done.incrementAndGet()
                    // Integer percent, e.g. 7 of 300 done gives 2; total must be nonzero or this
                    // throws.
                    val pct = d * 100 / total
                    // Publishes only when the whole percent changes, so 300 channels give about
                    // 100 updates instead of 300.
                    if (pct != lastPct.get()) {
                        lastPct.set(pct)
                        // The status carries the raw done count d, not the percent.
                        Graph._prewarmStatus.value = Graph.PrewarmStatus(true, d, total)
                    }
                    // Yields while still holding the permit, so other coroutines get a turn before
                    // it is released.
                    yield()
                }
            }
        }
    }
}
