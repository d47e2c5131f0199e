/*
 * Lets several callers wait on one shared Deferred series lookup; if the lookup fails, await
 * rethrows its exception to each waiter.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SeriesInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AwaitSeriesLookup(
    private val lookup: Deferred<SeriesInfo?>
) : suspend (CoroutineScope) -> SeriesInfo? {
    /**
     * Suspends until the shared lookup finishes; the scope argument is unused, so every caller
     * awaits the same result.
     */
    override suspend fun invoke(scope: CoroutineScope): SeriesInfo? = lookup.await()
}
