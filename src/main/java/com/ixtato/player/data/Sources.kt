package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import com.ixtato.player.core.net.LiveStream

/**
 * Source-merging helpers.
 *
 * When several sources are active, every list is the union of them. Their real category IDs can
 * collide, so category ids from every source but the primary (the first in the group) are
 * *compound-prefixed* with the owning provider's id (`s|<pid>|<rawId>`). The primary's ids stay raw,
 * so a single-source group behaves as if nothing were merged.
 */
object Sources {

    private const val PFX = "s|"

    fun compound(sourcePid: String, catId: String): String = "$PFX$sourcePid|$catId"

    fun parse(catId: String): Pair<String, String>? {
        if (!catId.startsWith(PFX)) return null
        val rest = catId.substring(PFX.length)
        val cut = rest.indexOf('|')
        // Requires a non-empty pid before the second bar: "s||x" and "s|x" both yield null, so
        // they are treated as raw primary ids. The raw id keeps any further bars, so compound("a",
        // "b|c") parses back to ("a", "b|c").
        if (cut <= 0) return null
        return rest.substring(0, cut) to rest.substring(cut + 1)
    }

    /** The sources to browse: every active source, or just [fallback] when there are none or they can't be read. */
    suspend fun group(fallback: XtreamClient): List<XtreamClient> {
        val all = runCatching { Graph.activeSourceClients() }.getOrElse { emptyList() }
        return all.ifEmpty { listOf(fallback) }
    }

    /**
     * Live categories: the primary's ids pass through raw, the other sources' ids are compound-prefixed.
     * A category whose name was already seen gets the owning source's label appended.
     */
    suspend fun mergedLiveCategories(group: List<XtreamClient>): List<Category> {
        // With one source, ids and names pass through untouched, and an empty group yields an
        // empty list.
        if (group.size <= 1) return group.firstOrNull()?.let { c ->
            Graph.localDb.liveCategories(c.profile.id).ifEmpty { runCatching { c.liveCategories() }.getOrElse { emptyList() } }
        } ?: emptyList()
        val out = mutableListOf<Category>()
        val seen = HashSet<String>()
        group.forEachIndexed { i, c ->
            val pid = c.profile.id
            val cats = Graph.localDb.liveCategories(pid).ifEmpty { runCatching { c.liveCategories() }.getOrElse { emptyList() } }
            cats.forEach { cat ->
                val id = if (i == 0) cat.id else compound(pid, cat.id)
                val key = cat.name.trim().lowercase()
                // The first occurrence of a name, compared after trimming and ignoring case, keeps
                // it bare. Later ones get the label, so "News" from sources A and B shows as
                // "News" and "News · B". This holds for a repeat inside one source too.
                val name = if (seen.add(key)) cat.name else "${cat.name} · ${c.profile.label}"
                out += Category(id, name)
            }
        }
        return out
    }

    /**
     * Live category ids that have at least one channel, or null when the primary source has none indexed.
     * Other sources without an index contribute all their cached category ids.
     */
    suspend fun mergedFilledLiveCategoryIds(group: List<XtreamClient>): Set<String>? {
        val out = HashSet<String>()
        group.forEachIndexed { i, c ->
            val pid = c.profile.id
            // A failing index read counts as empty, so for the primary it also yields null rather
            // than an exception.
            val ids = runCatching { Graph.localDb.liveCategoryIdsWithChannels(pid) }.getOrElse { emptySet() }
                .ifEmpty {
                    // Returns null from the whole function, not only from ifEmpty, so a primary
                    // with no channel index disables filtering even when other sources have one.
                    if (i == 0) return null
                    runCatching { Graph.localDb.liveCategories(pid).map { it.id }.toSet() }.getOrElse { emptySet() }
                }
            if (i == 0) out.addAll(ids) else out.addAll(ids.map { compound(pid, it) })
        }
        return out
    }

    /** Category ids that have catch-up content in any merged source. */
    suspend fun mergedCatchupCategoryIds(group: List<XtreamClient>): Set<String> {
        val out = HashSet<String>()
        group.forEachIndexed { i, c ->
            val pid = c.profile.id
            val ids = runCatching { Graph.localDb.catchupCategoryIds(pid) }.getOrElse { emptySet() }
            if (i == 0) out.addAll(ids) else out.addAll(ids.map { compound(pid, it) })
        }
        return out
    }

    /**
     * Live streams for a (possibly compound-prefixed, possibly null) category. A search or a null
     * [catId] spans every source in the group; a prefixed id goes to its owning source (empty when
     * that source isn't in the group); any other id goes to the primary source.
     */
    suspend fun liveStreamsFor(
        group: List<XtreamClient>,
        catId: String?,
        query: String? = null,
    ): List<Pair<XtreamClient, LiveStream>> {
        val searching = !query.isNullOrBlank()
        // Throws on an empty group. group() never returns one.
        val primary = group.first()
        if (searching) {
            // A search ignores catId and spans every source, and it reads only caches.
            return group.flatMap { c -> loadLiveStreams(query, true, c, null) }
        }
        if (catId == null) {
            return group.flatMap { c -> loadLiveStreams(query, false, c, null) }
        }
        val parsed = parse(catId)
        if (parsed != null) {
            val (spid, raw) = parsed
            // A prefixed id whose source has left the group matches nothing rather than falling
            // back to the primary.
            val c = group.firstOrNull { it.profile.id == spid } ?: return emptyList()
            return loadLiveStreams(query, searching, c, raw)
        }
        return loadLiveStreams(query, searching, primary, catId)
    }

    /** The provider id to show as a row's source tag, or null for the primary (untagged). */
    fun srcTag(group: List<XtreamClient>, c: XtreamClient): String? =
        if (group.firstOrNull()?.profile?.id == c.profile.id) null else c.profile.id

    /** Cached streams first; when none are cached, a search yields nothing and a browse asks the provider. */
    private suspend fun loadLiveStreams(
        query: String?,
        searching: Boolean,
        c: XtreamClient,
        cat: String?,
    ): List<Pair<XtreamClient, LiveStream>> {
        val cached = Graph.localDb.liveStreams(c.profile.id, cat, query)
        val streams = when {
            cached.isNotEmpty() -> cached
            // A search never hits the network, so an uncached source contributes nothing to the
            // results.
            searching -> emptyList()
            else -> runCatching { c.liveStreams(cat) }.getOrElse { emptyList() }
        }
        return streams.map { c to it }
    }

}
