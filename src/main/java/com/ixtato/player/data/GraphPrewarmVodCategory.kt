/*
 * Fills one movie category's cached item list when the local store lacks it, then reports one unit
 * of progress. The semaphore and bump belong to the caller and are shared across all categories,
 * so each call takes one permit and bumps once.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.yield

/**
 * Fetches one VOD category under a shared semaphore that caps concurrent fetches.
 */
internal class GraphPrewarmVodCategory(
    private val sem: Semaphore,
    private val bump: () -> Unit,
    private val pid: String,
    private val category: Category,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sem.withPermit {
            // Waits inside the permit, so a paused category still takes one of the shared slots.
            Graph.awaitNotBusy()
            // Failures for a single category are ignored; progress is still reported
            scope.runCatching {
                // A category already stored is skipped with no network call and no delay.
                if (!Graph.localDb.hasVodCat(pid, category.id)) {
                    val items = client.vodStreams(category.id)
                    // An empty result is not stored, so the category is fetched again next time.
                    if (items.isNotEmpty()) Graph.localDb.replaceVodCat(pid, category.id, items)
                    // A 30 ms pause follows each network fetch, with the permit still held, to
                    // space out requests.
                    delay(30L)
                }
            }
            // Outside runCatching, so the category counts as done even when its fetch failed.
            bump()
            // Yields while still holding the permit.
            yield()
        }
    }
}
