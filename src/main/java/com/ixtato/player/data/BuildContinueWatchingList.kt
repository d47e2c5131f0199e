/*
 * Assembles the Continue Watching row. It reads stored progress and builds a candidate pool from
 * recents, favourites and web recents. ContinueWatching chooses and orders the candidates, then
 * each pick is resolved concurrently, either directly or by looking up its next episode. Each
 * store is read as a flow, taking only its current snapshot.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Episode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first

/** Builds the Continue Watching list from stored progress, at most [limit] items. */
internal class BuildContinueWatchingList(
    private val scoped: String,
    private val hideAdult: Boolean,
    private val limit: Int,
    private val clientFor: (MediaRef) -> XtreamClient?,
    private val queueType: String,
    private val title: (String, String, Episode) -> String
) : suspend (CoroutineScope) -> List<ContinueItem> {
    /**
     * Progress is read first so the other stores are never queried when nothing has been watched.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ContinueItem> {
        // first() takes one snapshot; later progress changes are not followed here.
        val prog = Graph.watch.all(scoped).first()
        if (prog.isEmpty()) return emptyList()
        // Candidate pool: everything the user has touched.
        val recent = Graph.library.recent(scoped).first()
        val favs = Graph.library.favorites(scoped).first()
        val webRecents = Graph.webRecents.all(scoped).first()
        val refs = ContinueWatching.refPool(recent, favs, webRecents)
        // Works and series covers are best-effort: on failure they fall back to empty maps.
        val works = runCatching { ContinueWatching.works(refs, prog, clientFor) }.getOrDefault(emptyMap())
        val covers = runCatching { ContinueWatching.seriesCovers(refs, prog, clientFor) }.getOrDefault(emptyMap())
        // pick gets lookups into covers and works, not the maps; take runs after ordering, so a
        // limit of 0 gives an empty list.
        val picks = ContinueWatching.pick(
            refs, prog, hideAdult,
            { covers[it.seriesId] }, { works[it.key] }
        ).take(limit)
        // Items resolve concurrently but awaitAll keeps the order from pick; null results are
        // dropped, so the list can be shorter than limit.
        return picks.map { p ->
            scope.async {
                // Items without a next episode are returned as is, with no network call.
                if (!p.next) return@async ContinueItem(p.ref, p.progress.fraction, p.progress.at)
                // A failing client lookup or nextFor call drops only that item, not the whole
                // list.
                runCatching {
                    // clientFor may return null, and that null is passed on to nextFor.
                    val client = clientFor(p.ref)
                    // The async children belong to the caller's scope, so cancelling that scope
                    // cancels them.
                    ContinueWatching.nextFor(p, client, prog, queueType, title)
                }.getOrNull()
            }
        }.awaitAll().filterNotNull()
    }
}
