/*
 * Runs the stored PIN migration once as a coroutine body and ignores the scope it is given.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphMigratePlainPin : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed migration is swallowed so that startup continues.
        runCatching { Graph.settings.migratePlainPin() }
    }
}
