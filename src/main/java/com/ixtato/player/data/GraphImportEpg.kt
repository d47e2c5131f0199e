/*
 * Fills the programme guide for one profile: a bulk XMLTV import is tried first, and only when it
 * yields no rows and quiet is off does it fall back to GraphFetchEpgPerStream. Progress goes to
 * Graph._prewarmStatus, first as a 0 of 1 step during the bulk import, then as per-stream counts
 * during the fallback. Every path that is not quiet ends with an inactive status.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class GraphImportEpg(
    private val streams: List<LiveStream>,
    private val quiet: Boolean,
    private val pid: String,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no streams there is nothing to fill, so no status is published at all.
        if (streams.isEmpty()) return
        // Shows a single-step progress bar while the bulk import runs; quiet mode never touches
        // the status.
        if (!quiet) Graph._prewarmStatus.value = Graph.PrewarmStatus(true, 0, 1)
        // Try the bulk XMLTV import first; any failure counts as zero rows.
        val xmltvRows = runCatching {
            // The fetch window comes from Graph.epgWindowDays; the returned row count decides the
            // next step.
            Graph.localDb.replaceEpgFromXmltvAll(pid, client.xmltvSources(Graph.epgWindowDays()))
        }.getOrDefault(0)
        // Only a positive row count skips the per-stream fallback; zero rows or a thrown error
        // falls through.
        if (xmltvRows > 0) {
            if (!quiet) Graph._prewarmStatus.value = Graph.PrewarmStatus(false, 1, 1)
            return
        }
        // In quiet mode the per-stream fallback is skipped entirely, so the EPG stays empty after
        // a failed import.
        if (quiet) return
        // Fall back to filling the EPG stream by stream.
        val total = streams.size
        // Shared with every child coroutine so that counts from all streams add up to one total.
        val done = AtomicInteger(0)
        // Starts at -1 so that the first computed percentage, even 0, counts as a change.
        val lastPct = AtomicReference<Int?>(-1)
        Graph._prewarmStatus.value = Graph.PrewarmStatus(true, 0, total)
        // Captured once so every stream's freshness check uses the same instant.
        val now = System.currentTimeMillis()
        try {
            // coroutineScope suspends until every per-stream child finishes; a child failure
            // cancels the rest and is rethrown here.
            coroutineScope(GraphFetchEpgPerStream(streams, done, total, lastPct, pid, now, client))
        } finally {
            // Runs even on failure or cancellation, so the progress bar never stays stuck as
            // active.
            Graph._prewarmStatus.value = Graph.PrewarmStatus(false, total, total)
        }
    }
}
