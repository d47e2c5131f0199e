package com.ixtato.player.data

import com.ixtato.player.core.net.Episode
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Continue Watching feed: the remembered progress joined with the known rows
 * by exact row key, newest watched first.
 *
 * Hidden entries are excluded from this view but still take up their groups;
 * finished films never come back, finished episodes advance to the next episode
 * in that show's queue (NextEpisode). Two rows never share a group (work, show,
 * show title or poster).
 */
object ContinueWatching {

    /** A picked row with its progress; [next] marks a finished episode whose
     * following episode is shown instead. */
    data class Pick(val ref: MediaRef, val progress: Progress, val next: Boolean)

    // How long the first series-info lookup may hold up the feed; the lookup
    // itself keeps running in the app scope.
    private const val FIRST_LOOKUP_WAIT_MS = 2500L

    // "Show · S1E2" episode titles; group 1 is the show name.
    private val showTitle = Regex("^(.+?) \u00b7 S\\d+E\\d+")

    /**
     * Pure, deterministic Continue Watching pick — the dedupe core. One row per
     * group: same work, same show (series_id), same show title within a source,
     * or same poster for series rows without a series_id.
     *
     * @param coverOf resolves a cover for a picked series row the ref didn't carry.
     * @param workOf the work key's name part of a row, if known.
     */
    internal fun pick(
        refs: List<MediaRef>,
        progress: Map<String, Progress>,
        hideAdult: Boolean,
        coverOf: (MediaRef) -> String? = NoCoverLookup,
        workOf: (MediaRef) -> String? = NoWorkLookup,
    ): List<Pick> {
        // Two refs can share a key — first wins.
        val byKey = LinkedHashMap<String, MediaRef>()
        // Lookups below go through this map, so when two refs share a key only the first one in
        // the pool is used.
        refs.forEach { byKey.putIfAbsent(it.key, it) }
        val shownGroups = HashSet<String>()
        val out = mutableListOf<Pick>()
        // Most-recently-watched first.
        for ((key, p) in progress.entries.sortedWith(ContinueWatchingNewestFirst())) {
            // A progress entry with no matching row in the pool is skipped without claiming a
            // group.
            val ref = byKey[key] ?: continue
            // A zero or negative duration gives no usable fraction, so the row is skipped before
            // it can claim a group.
            if (p.durationMs <= 0) continue
            val trackable =
                ref.type == "movie" || ref.type == "series" ||
                    (ref.type == "episode" && ref.seriesId > 0)
            if (!trackable) continue
            if (hideAdult && ref.isAdult) continue
            // A finished EPISODE becomes a pre-roll on the show's next episode; a
            // finished FILM is history and never comes back.
            val next = p.finished
            // Only a row with a positive seriesId can move on to a next episode, so a finished
            // film or a finished unlinked row is dropped here, before it claims any group.
            if (next && ref.seriesId <= 0) continue
            val groups = groupsOf(ref, workOf(ref))
            // One shared group is enough to drop the row, because rows are visited newest first
            // and the newest row in each group has already claimed it.
            if (groups.any(shownGroups::contains)) continue
            shownGroups.addAll(groups)
            // A hidden entry still claims its groups above, so an older row of the same work or
            // show cannot take its place in the feed.
            if (p.hidden) continue
            // A series row without artwork gets the show's cover when one is known.
            val withCover = if (ref.icon.isNullOrBlank() && ref.seriesId > 0) {
                coverOf(ref)?.let { ref.copy(icon = it) } ?: ref
            } else ref
            out += Pick(withCover, p, next)
        }
        return out
    }

    /** The dedup groups of a row: work, series_id and show title for series
     * episodes, else the icon for series rows. [work] is the work key's name part. */
    internal fun groupsOf(ref: MediaRef, work: String?): List<String> {
        val g = ArrayList<String>(3)
        // A blank work name adds no group; otherwise every row with no work tag would collide on
        // "w:".
        work?.takeIf { it.isNotBlank() }?.let { g += "w:$it" }
        if (ref.seriesId > 0) {
            g += "s:${ref.seriesId}"
            val t = showTitle.find(ref.title)?.groupValues?.get(1)
            if (t != null) {
                val n = Versions.displayName(t.trim(), "work").lowercase()
                // The title group is scoped by source, so the same show name coming from two
                // sources still gives two separate rows.
                if (n.isNotEmpty()) g += "n:${ref.src.orEmpty()}:$n"
            }
        } else if (ref.type == "series" && !ref.icon.isNullOrBlank()) {
            // A series row with no seriesId falls back to its poster, so two of these rows only
            // collide when they share the exact icon string.
            g += "i:${ref.icon}"
        }
        return g
    }

    /**
     * Per-key work tags from the local catalogue's `vg` lineage: series rows as
     * "pid:s:vg", films as "pid:m:vg". Rows without a profile are skipped, and a
     * failed lookup counts as no rows.
     */
    internal suspend fun works(
        refs: List<MediaRef>,
        progress: Map<String, Progress>,
        clientFor: (MediaRef) -> XtreamClient?,
    ): Map<String, String> {
        val out = HashMap<String, String>()
        val byProfile = refs
            .filter { progress.containsKey(it.key) }
            .distinctBy(MediaRef::key)
            .groupBy { runCatching { clientFor(it)?.profile?.id }.getOrNull() }
        for ((pid, rs) in byProfile) {
            pid ?: continue
            val series = rs.filter { it.seriesId > 0 }
            if (series.isNotEmpty()) {
                val rows = runCatching {
                    Graph.localDb.seriesByIds(pid, series.map(MediaRef::seriesId))
                }.getOrDefault(emptyMap())
                // Series and movie tags differ in the "s" or "m" letter, so a show and a film that
                // share a vg value never fall into the same work group.
                for (r in series) rows[r.seriesId]?.vg?.takeIf(String::isNotBlank)?.let { out[r.key] = "$pid:s:$it" }
            }
            // Movies identify by the numeric id after the key's prefix.
            val movies = rs.filter { it.type == "movie" }.mapNotNull { r ->
                r.key.substringAfter(':').toLongOrNull()?.let { r to it }
            }
            if (movies.isNotEmpty()) {
                val rows = runCatching {
                    Graph.localDb.vodByIds(pid, movies.map { it.second })
                }.getOrDefault(emptyMap())
                for ((r, id) in movies) rows[id]?.vg?.takeIf(String::isNotBlank)?.let { out[r.key] = "$pid:m:$it" }
            }
        }
        return out
    }

    /**
     * Cached posters for series rows in progress that carry no icon, keyed by
     * seriesId, read from the local catalogue.
     */
    internal suspend fun seriesCovers(
        refs: List<MediaRef>,
        progress: Map<String, Progress>,
        clientFor: (MediaRef) -> XtreamClient?,
    ): Map<Long, String> {
        val out = HashMap<Long, String>()
        val byProfile = refs
            .filter { progress.containsKey(it.key) && it.seriesId > 0 && it.icon.isNullOrBlank() }
            .distinctBy(MediaRef::seriesId)
            .groupBy { runCatching { clientFor(it)?.profile?.id }.getOrNull() }
        for ((pid, rs) in byProfile) {
            pid ?: continue
            // Any row in the group will do here, since every row was grouped under the same
            // profile id.
            val client = clientFor(rs.first()) ?: continue
            val rows = runCatching {
                Graph.localDb.seriesByIds(pid, rs.map(MediaRef::seriesId))
            }.getOrDefault(emptyMap())
            for ((seriesId, row) in rows) {
                // A cover that is blank after resolving is dropped, so coverOf gives null and the
                // row keeps its empty icon.
                client.profile.absoluteUrl(row.cover)?.takeIf(String::isNotBlank)?.let { out[seriesId] = it }
            }
        }
        return out
    }

    /** Candidate pool a tracked key resolves against: recents, then favourites,
     * then web rows. */
    internal fun refPool(recent: List<MediaRef>, favourites: List<MediaRef>, web: List<MediaRef>): List<MediaRef> =
        recent + favourites + web

    /**
     * The Continue Watching feed for the profile [scoped], capped at [limit].
     *
     * @param clientFor the client of a row (scoping + queue resolution).
     * @param queueType the live provider kind.
     */
    suspend fun load(
        scoped: String,
        clientFor: (MediaRef) -> XtreamClient?,
        queueType: String,
        hideAdult: Boolean = Graph.hideAdult,
        limit: Int = 30,
        title: (String, String, Episode) -> String = NextEpisode::label,
    ): List<ContinueItem> =
        coroutineScope(BuildContinueWatchingList(scoped, hideAdult, limit, clientFor, queueType, title))

    /** The feed item whose row has [key], or null. */
    suspend fun find(
        scoped: String,
        key: String,
        clientFor: (MediaRef) -> XtreamClient?,
        queueType: String,
        title: (String, String, Episode) -> String = NextEpisode::label,
    ): ContinueItem? =
        load(scoped, clientFor, queueType, title = title).firstOrNull { it.ref.key == key }

    /** The episode after a finished pick in its show's queue; gives up when the
     * series info isn't there within [FIRST_LOOKUP_WAIT_MS]. */
    internal suspend fun nextFor(
        p: Pick,
        client: XtreamClient?,
        progress: Map<String, Progress>,
        queueType: String,
        title: (String, String, Episode) -> String,
    ): ContinueItem? {
        client ?: return null
        val ref = p.ref
        // The lookup runs in the app scope, so it keeps going after the timeout below and is not
        // cancelled along with this feed.
        val lookup = Graph.appScope.async(block = FetchSeriesInfoOrNull(client, ref))
        // If the info is not ready within 2500 ms, this finished pick is left out of the feed
        // instead of holding it up.
        val info = withTimeoutOrNull(FIRST_LOOKUP_WAIT_MS, AwaitSeriesLookup(lookup)) ?: return null
        val slot = NextEpisode.after(info.episodes, ref.key.substringAfter(':'), ref.season, ref.episode)
            ?: return null
        val show = info.info?.name?.takeIf { it.isNotBlank() }
            ?: runCatching { Graph.localDb.seriesById(client.profile.id, ref.seriesId)?.name }
                .getOrNull()?.takeIf { it.isNotBlank() }
            ?: ref.title.substringBefore(" \u00b7 ")
        val cover = client.profile.absoluteUrl(info.info?.cover)?.takeIf { it.isNotBlank() } ?: ref.icon
        val queue = NextEpisode.queue(client, ref.seriesId, info, cover, ref.src, queueType) { s: String, ep: Episode ->
            title(show, s, ep)
        }
        val index = queue.indexOfFirst {
            // Key, season and episode number must all match; if the slot is missing from the built
            // queue, no item is made.
            it.key == "series:${slot.episode.id}" && it.season == slot.season && it.episode == slot.episode.episodeNum
        }
        if (index < 0) return null
        val nextRef = queue[index]
        // Earlier progress on the next episode is kept only while it is unfinished; otherwise the
        // item starts at 0.
        val started = progress[nextRef.key]?.takeIf { !it.finished }?.fraction ?: 0f
        // The item keeps the time of the finished pick, so it holds that pick's place in the
        // newest-first order.
        return ContinueItem(nextRef, started, p.progress.at, show, queue, index, ref.key)
    }
}
