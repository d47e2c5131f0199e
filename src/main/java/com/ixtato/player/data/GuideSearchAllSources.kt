/*
 * Runs one epgSearch per client at the same time, turns each raw hit into a GuideHit with a live
 * MediaRef, and hands the flattened list to GuideSearch.split. awaitAll keeps the group order, so
 * hits arrive grouped by client, and split then sorts them by start.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Searches every source's guide in parallel, one async per source, then splits the merged hits. */
internal class GuideSearchAllSources(
    private val query: String,
    private val group: List<XtreamClient>,
    private val now: Long,
    private val hideAdult: Boolean,
) : suspend (CoroutineScope) -> GuideResults {
    override suspend fun invoke(scope: CoroutineScope): GuideResults {
        val q = query.trim()
        // A query under two characters after trimming returns empty results without contacting any
        // source.
        if (q.length < 2) return GuideResults()
        // Each source gets its own async, and the deferreds come back in group order.
        val hits = group.map { c ->
            scope.async {
                // The tag is taken once per source so every hit from that source shares it.
                val src = Sources.srcTag(group, c)
                // Keep only hits with a live stream, a title and a valid time span.
                c.epgSearch(q).mapNotNull { h ->
                    val title = h.title?.trim().orEmpty()
                    // The stream id must be positive, the trimmed title non-empty and stop
                    // strictly after start, so a zero-length programme is dropped.
                    if (h.streamId > 0L && title.isNotEmpty() && h.stop > h.start) {
                        // A blank channel name falls back to the programme title.
                        val ref = MediaRef(
                            "live:" + h.streamId,
                            h.name?.trim().orEmpty().ifEmpty { title },
                            c.profile.logoUrl(h.icon),
                            c.liveUrl(h.streamId),
                            "live",
                            catchup = h.tvArchive == 1,
                            isAdult = h.isAdult == 1,
                            src = src,
                        )
                        // Start and stop are multiplied by 1000, e.g. 90 becomes 90,000 ms; a
                        // blank category id becomes null.
                        GuideHit(
                            ref,
                            title,
                            h.start * 1000L,
                            h.stop * 1000L,
                            h.categoryId?.trim()?.takeIf { it.isNotEmpty() },
                        )
                    } else {
                        // A rejected hit maps to null, and mapNotNull drops it.
                        null
                    }
                }
            }
        }.awaitAll().flatten()
        // Results are split around now and the end of the current day, with adult entries dropped
        // when hideAdult is set.
        return GuideSearch.split(hits, now, GuideSearch.endOfDay(now), hideAdult)
    }
}
