/*
 * Wraps one cached series lookup as a suspend function that can be handed to coroutineScope or
 * async; the scope argument is never used.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SeriesInfo

import kotlinx.coroutines.CoroutineScope

internal class FetchSeriesInfoOrNull(
    private val client: XtreamClient,
    private val ref: MediaRef
) : suspend (CoroutineScope) -> SeriesInfo? {
    /**
     * Any failure from the series lookup becomes null instead of being thrown.
     */
    override suspend fun invoke(scope: CoroutineScope): SeriesInfo? =
        runCatching { client.seriesInfoCached(ref.seriesId) }.getOrNull()
}
