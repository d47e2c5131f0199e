/*
 * Starts the movie and series category prewarm as children of the given scope, one coroutine per
 * category. Movie categories run through GraphPrewarmVodCategory and series categories through
 * prewarmSeriesCategory, and both get the same semaphore, bump and profile.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Fills the local cache with every category's full item list, at most 3 categories at a time.
 * Each category is launched independently, so one failing category never stalls the pass.
 */
internal class GraphLaunchCatalogPrewarm(
    private val vodCats: List<Category>,
    private val seriesCats: List<Category>,
    private val bump: () -> Unit,
    private val pid: String,
    private val client: XtreamClient,
) : suspend (CoroutineScope) -> Unit {
    /**
     * With both lists empty nothing is launched and invoke returns at once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // One semaphore shared by the movie and series launches, so the cap of three covers both
        // lists together.
        val sem = Semaphore(3)
        for (c in vodCats) {
            // Launches return at once; invoke finishes before any category is filled, and the
            // scope owns the children.
            scope.launch(block = GraphPrewarmVodCategory(sem, bump, pid, c, client))
        }
        for (c in seriesCats) {
            scope.launch { prewarmSeriesCategory(sem, bump, pid, c, client) }
        }
    }
}
