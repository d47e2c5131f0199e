/*
 * Runs a full prewarm pass for one profile: it sizes the work, publishes a running status, waits
 * briefly, then runs the live and catalog prewarm steps in order. One bump lambda, with its own
 * counter and last percentage, is handed to both steps and is the only way progress reaches
 * Graph._prewarmStatus.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.LiveStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Prewarms live streams, then VOD and series categories, publishing progress through
 * Graph._prewarmStatus.
 */
internal class GraphPrewarmWithProgress(
    private val catalogLoaded: Boolean,
    private val pid: String,
    private val streams: List<LiveStream>,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Low-RAM boxes skip all prewarming and report a finished 1 of 1 status.
        if (Graph.isLowRamBox()) {
            // Published before any store is read, so waiters see a settled status at once.
            Graph._prewarmStatus.value = Graph.PrewarmStatus(false, 1, 1)
            return
        }

        // When the catalog is already loaded, no VOD or series categories are fetched, so only
        // live streams count toward the total.
        val vodCats = if (catalogLoaded) {
            emptyList<Category>()
        } else {
            // Merged categories are left out, so they are neither counted nor fetched here.
            Graph.localDb.vodCategories(pid).filterNot { LocalDb.isMerged(it.id) }
        }
        val seriesCats = if (catalogLoaded) {
            emptyList<Category>()
        } else {
            Graph.localDb.seriesCategories(pid).filterNot { LocalDb.isMerged(it.id) }
        }
        // Total units of work; each stream and each unmerged category calls bump once.
        val total = streams.size + vodCats.size + seriesCats.size
        val done = AtomicInteger(0)
        // A plain var captured by bump; starting at -1 makes the first bump always publish.
        var lastPct = -1
        // Published before the delay, so 0 of total shows from the start.
        Graph._prewarmStatus.value = Graph.PrewarmStatus(true, 0, total)
        // Publishes progress only when the whole percentage changes
        val bump = {
            val d = done.incrementAndGet()
            val pct = if (total <= 0) 0 else (d * 100 / total).coerceIn(0, 100)
            if (pct != lastPct) {
                // With 400 items, 1% equals 4 bumps, so the status is published about every fourth
                // bump rather than on each one.
                lastPct = pct
                // Carries the count d, not the percentage; with 400 items bump 1 publishes at 0%,
                // bump 4 at 1% and bump 8 at 2%.
                Graph._prewarmStatus.value = Graph.PrewarmStatus(true, d, total)
            }
        }

        // The finally also covers the 1.5 second delay, so a cancel during it still publishes the
        // finished status.
        try {
            // Short delay before starting the background fetches
            delay(1500L)
            // Live streams come first; the catalog step starts only after prewarmLive returns.
            Graph.prewarmLive(client, pid, streams, bump)
            // Gets empty category lists when the catalog was already loaded.
            Graph.prewarmCatalog(client, pid, vodCats, seriesCats, bump)
        } finally {
            // Runs even on failure or cancellation, so the status always ends as not running with
            // done equal to total.
            Graph._prewarmStatus.value = Graph.PrewarmStatus(false, total, total)
        }
    }
}
