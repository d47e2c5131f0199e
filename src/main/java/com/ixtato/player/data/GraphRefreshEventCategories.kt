/*
 * Walks the union of stored event categories and those remembered as empty, fetches each one's
 * live streams fresh, and sorts it as refilled or emptied. The pass produces three results: the
 * rebuilt empty set saved through Graph.saveEmptiedEventCats, a bump of the library and live-list
 * counters when the visible channels changed, and a capped guide re-pull for the stream ids that
 * refreshCategory returned. A successful pass ends with one log line.
 */
package com.ixtato.player.data

import com.ixtato.player.core.Diag
import kotlinx.coroutines.CoroutineScope

/**
 * Watcher for event channels: re-fetches ONLY the event categories and swaps the
 * result in place, never touching any other part of the catalog. Categories that
 * came back empty are remembered so the next pass checks them again, and the EPG
 * of the channels that changed is pulled anew.
 *
 * Best-effort / silent: failures are only logged.
 */
internal class GraphRefreshEventCategories(
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Wraps the whole pass, so an exception from any fetch or store call ends it in onFailure;
        // categories not yet visited wait for the next run and the empty set is not saved.
        scope.runCatching {
            val pid = client.profile.id
            // Watch the UNION: categories last seen holding events, PLUS categories
            // found EMPTY on the previous pass.
            val known = Graph.emptiedEventCats(pid)
            // distinct() keeps a category that is both stored and remembered as empty from being
            // fetched twice in one pass.
            val cats = (Graph.localDb.eventCategories(pid) + known).distinct()
            // With no categories there is no fetch and no log line, and the stored empty set is
            // left as it is.
            if (cats.isEmpty()) return@runCatching
            // Keeps insertion order, so the guide cap below takes the first changed ids in
            // category order.
            val renamed = LinkedHashSet<Long>()
            val empty = HashSet<String>()
            // Set when a category moves between filled and empty in either direction.
            var visibleSetChanged = false
            for (cat in cats) {
                // One request per category, made one after another.
                val fresh = client.liveStreamsFresh(cat)

                if (fresh.isNotEmpty()) {
                    // Category still has events. Swap its channels in place and
                    // collect the stream ids that changed.
                    renamed += Graph.localDb.refreshCategory(pid, cat, fresh)
                    // A category known as empty has channels again.
                    if (cat in known) visibleSetChanged = true
                    continue
                }

                // Every empty category is recorded, even one already known, so the saved set is
                // rebuilt each pass and a category that refilled drops out of it.
                empty.add(cat)
                // A category already known as empty was cleared on an earlier pass, so clearing it
                // again would change nothing visible.
                if (!known.contains(cat)) {
                    // Newly emptied category: clear its channels.
                    Graph.localDb.refreshCategory(pid, cat, emptyList())
                    visibleSetChanged = true
                }
            }
            // Remember the empty categories for the next pass.
            Graph.saveEmptiedEventCats(pid, empty)

            // A pass that only swapped channels in existing categories leaves both counters alone.
            if (visibleSetChanged) {
                // Both counters only go up; observers react to the change of value, not to the
                // number itself.
                Graph.librarySyncSeq = Graph.librarySyncSeq + 1
                Graph._liveListChanges.value = Graph._liveListChanges.value + 1
            }

            if (renamed.isNotEmpty()) {
                // Drop the old programmes of the changed channels, then re-pull
                // their EPG.
                client.epg.invalidate(renamed)
                // Ids beyond Graph.EVENT_GUIDE_FETCHES are invalidated but not fetched again in
                // this pass.
                renamed.take(Graph.EVENT_GUIDE_FETCHES).forEach { sid ->   // cap the extra calls
                    val list = runCatching { client.epg.programmes(sid, 12) }.getOrDefault(emptyList())
                    if (list.isNotEmpty()) {
                        // A store failure for one channel is ignored so the remaining channels are
                        // still fetched.
                        runCatching { Graph.localDb.upsertEpgFor(pid, sid, list) }
                    }
                }
            }
            // Logs the categories checked, the changed stream ids and the categories empty in this
            // pass.
            Diag.d(
                "sync",
                "event refresh: ${cats.size} categories, ${renamed.size} renamed, ${empty.size} empty",
            )
        }.onFailure { Diag.d("sync", "event refresh failed: ${it.javaClass.simpleName} ${it.message}") }
    }
}
