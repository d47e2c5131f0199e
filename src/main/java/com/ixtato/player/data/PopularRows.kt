package com.ixtato.player.data

import com.ixtato.player.core.net.PopularItem
import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * "Popular movies / Popular TV series" rows built from the provider's popularity feed.
 *
 * Every failure mode resolves to "no row" rather than an error: the caller treats an
 * empty list as the row simply not being offered.
 */
object PopularRows {

    /**
     * This is a non-essential row; if the feed hasn't answered by now, give up.
     */
    private const val WAIT_MS = 8_000L

    /** Maximum number of cards in a row. */
    const val CAP = 30

    suspend fun titles(
        client: XtreamClient,
        series: Boolean,
        // Keys of titles the user hid, such as "movie:<id>" or "series:<id>".
        hiddenKeys: Set<String> = emptySet(),
    ): List<PopularTitle> {
        // A feed that times out gives null, which is handled the same as an empty feed.
        val items = withTimeoutOrNull(WAIT_MS) {
            client.popular(if (series) "series" else "movie")
        }
        if (items.isNullOrEmpty()) return emptyList()

        val profileId = client.profile.id
        // If the group prefs cannot be read, no categories are treated as hidden. The row is kept
        // rather than failing.
        val hiddenGroups = runCatching {
            Graph.groups.prefs(profileId).first().hidden
        }.getOrDefault(emptySet())

        // Only movies are matched against the local catalogue, which supplies fallback
        // names, categories and artwork as well as the adult flag.
        val needLocal = !series
        val local = if (needLocal) {
            runCatching { Graph.localDb.vodByIds(profileId, items.map { it.streamId }) }
                .getOrDefault(emptyMap())
        } else emptyMap()

        val picked = pick(
            items = items,
            series = series,
            local = local,
            hiddenCats = hiddenGroups,
            hiddenKeys = hiddenKeys,
            hideAdult = Graph.hideAdult,
        )
        // The picked cards, at most CAP of them and in feed order, go through this fold per
        // profile before they are returned.
        return Versions.foldPopular(profileId, picked, series)
    }

    /**
     * Turns the ranked feed into the row's cards.
     *
     * The order is the provider's and is not re-sorted. Take the first [CAP]
     * keepable entries and stop.
     */
    internal fun pick(
        items: List<PopularItem>,
        series: Boolean,
        /** Local catalogue rows for the items, keyed by stream id. Empty for series. */
        local: Map<Long, VodStream>,
        hiddenCats: Set<String>,
        hiddenKeys: Set<String>,
        hideAdult: Boolean,
    ): List<PopularTitle> {
        val out = ArrayList<PopularTitle>(CAP)
        val seen = HashSet<Long>()
        for (item in items) {
            val streamId = if (series) item.seriesId else item.streamId
            // Skips ids that are zero or negative and repeats of an id already carded. Only the
            // first, highest-ranked entry for an id is kept.
            if (streamId <= 0 || streamId in seen) continue
            val known = local[streamId]

            // A title needs something to put on the card: the feed's own name, else ours.
            val name = item.name?.takeIf { it.isNotBlank() }
                ?: known?.name?.takeIf { it.isNotBlank() }
                ?: continue

            // Never show a title the user hid.
            if ((if (series) "series:$streamId" else "movie:$streamId") in hiddenKeys) continue

            // A blank feed category falls back to the catalogue's. With neither present, the
            // hidden-group check cannot drop the title.
            val categoryId = item.categoryId?.takeIf { it.isNotBlank() } ?: known?.categoryId
            if (categoryId != null && categoryId in hiddenCats) continue

            // Adult is judged on the catalogue's own flag; a movie missing from the
            // catalogue is dropped when adult content is hidden.
            if (!series && hideAdult && (known == null || known.isAdult == 1)) {
                continue
            }

            val icon = (if (series) item.cover else item.icon)?.takeIf { it.isNotBlank() }
                ?: known?.icon

            out.add(
                PopularTitle(
                    id = streamId,
                    name = name,
                    icon = icon,
                    ext = known?.ext ?: "",
                )
            )
            // Ids are marked seen only once a card is added. An entry dropped for lacking a name
            // can still be filled by a later duplicate.
            seen.add(streamId)
            if (out.size >= CAP) break
        }
        return out
    }
}
