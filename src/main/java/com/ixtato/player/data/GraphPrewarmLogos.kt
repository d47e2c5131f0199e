/*
 * Launches one child coroutine per stream that has a logo URL, all sharing one semaphore, and
 * returns without waiting for them; the given scope owns the children. Streams without a URL are
 * bumped in the loop itself, so the progress total still counts every stream.
 */
package com.ixtato.player.data

import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.ixtato.player.core.net.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.yield

/**
 * Background-downloads channel logos to the Coil disk cache. Entries without a logo URL are
 * skipped outright (no request made), each remaining logo is checked against the disk cache
 * before fetching it, and every download first waits on [Graph.awaitNotBusy].
 *
 * [bump] is called once per stream, whether it was skipped, found on disk, fetched or failed.
 * Memory caching is disabled for these requests; this is purely a disk warm-up.
 */
internal class GraphPrewarmLogos(
    private val streams: List<LiveStream>,
    private val client: XtreamClient,
    private val bump: () -> Unit,
    private val loader: ImageLoader,
) : suspend (CoroutineScope) -> Unit {

    /**
     * With 300 logos, 300 coroutines are created at once, but only six download at a time.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // At most six logo downloads run at the same time.
        val sem = Semaphore(6)
        // URLs are built at size 160 to match the 160 by 160 request below.
        streams.forEach { s ->
            val url = client.profile.logoUrl(s.icon, 160)
            if (url == null) {
                // The bump happens in the caller's coroutine, before any child has started.
                bump(); return@forEach
            }
            scope.launch {
                sem.withPermit {
                    // The permit is held while waiting, so waiting downloads still count against
                    // the limit of six.
                    Graph.awaitNotBusy()
                    // Any failure in the lookup or download is swallowed, so one bad logo never
                    // cancels the sibling launches or skips its bump.
                    runCatching {
                        // A disk hit counts as cached without decoding; the snapshot is closed
                        // right away so it does not hold the cache entry open.
                        val onDisk = loader.diskCache?.openSnapshot(url)?.use { true } ?: false
                        // Only a cache miss starts a download; a loader with no disk cache counts
                        // as a miss every time.
                        if (!onDisk) {
                            // execute suspends until the request finishes, and its result is
                            // discarded because only the disk write matters.
                            loader.execute(
                                ImageRequest.Builder(Graph.appContext)
                                    .data(url).size(160, 160)
                                    .memoryCachePolicy(CachePolicy.DISABLED)
                                    .diskCachePolicy(CachePolicy.ENABLED).build()
                            )
                        }
                    }
                    // Bump runs inside the permit after every attempt, and yield lets other
                    // coroutines run between downloads.
                    bump(); yield()
                }
            }
        }
    }
}
