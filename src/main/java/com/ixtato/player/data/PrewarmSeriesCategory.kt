package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.yield

internal suspend fun prewarmSeriesCategory(
    sem: Semaphore,
    bump: () -> Unit,
    pid: String,
    category: Category,
    client: XtreamClient,
) {
    // The permit is held across the busy wait, the fetch and the delay, so at most as many
    // categories as the semaphore allows do any work at once.
    sem.withPermit {
        Graph.awaitNotBusy()
        try {
            // Cache-aware: a category that is already cached gets skipped. Silent failure.
            if (!Graph.localDb.hasSeriesCat(pid, category.id)) {
                val items = client.series(category.id)
                if (items.isNotEmpty()) Graph.localDb.replaceSeriesCat(pid, category.id, items)
                // Pause only after a real fetch; cached categories pass straight through.
                delay(30)
            }
        } catch (_: Throwable) {
            // silent — cache filler only
        }
        // Bump the progress tick even on failure so the progress still advances.
        bump()
        // Yield after bumping so other launched categories get a turn before the permit is
        // released.
        yield()
    }
}
