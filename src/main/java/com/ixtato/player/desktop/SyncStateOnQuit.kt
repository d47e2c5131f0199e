/*
 * Runs one forced AppStateSync.sync for the active client as a suspending block capped at three
 * seconds, returning its result or null.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.AppStateSync
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Синхронизация перед выходом, не дольше 3 с: принудительный AppStateSync.sync
 *  активным клиентом. null — клиента нет или время вышло; иначе результат синка. */
internal class SyncStateOnQuit : suspend (CoroutineScope) -> Boolean? {
    /**
     * The scope argument is unused; the timeout covers both finding the client and the sync.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        // A timeout also returns null, so callers cannot tell it apart from having no client.
        return withTimeoutOrNull(3_000) {
            // Клиента нет — возвращаем null, а не false.
            val c = Graph.activeClient() ?: return@withTimeoutOrNull null
            // force = true makes the sync run on quit regardless of its usual conditions.
            AppStateSync.sync(c, force = true)
        }
    }
}
