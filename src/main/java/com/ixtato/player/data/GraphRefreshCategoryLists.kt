/*
 * Refreshes the three category kinds one after another, live, then VOD, then series, storing each
 * under its own kind key.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

/** Fetches the server's current live, VOD and series categories and replaces the stored ones
 *  for profile [pid]. A failed or empty fetch leaves that kind's stored categories untouched. */
internal class GraphRefreshCategoryLists(
    private val client: XtreamClient,
    private val pid: String,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The three fetches run one after another, so the total time is the sum of all three requests.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each kind is fetched and stored separately, so a failure in one does not stop the other
        // two.
        runCatching { client.liveCategoriesFresh() }.getOrNull()?.let {
            // An empty list is treated like a failure, so a blank server reply never wipes stored
            // categories.
            if (it.isNotEmpty()) Graph.localDb.replaceCategories(pid, "live", it)
        }
        runCatching { client.vodCategoriesFresh() }.getOrNull()?.let {
            if (it.isNotEmpty()) Graph.localDb.replaceCategories(pid, "vod", it)
        }
        runCatching { client.seriesCategoriesFresh() }.getOrNull()?.let {
            if (it.isNotEmpty()) Graph.localDb.replaceCategories(pid, "series", it)
        }
    }
}
