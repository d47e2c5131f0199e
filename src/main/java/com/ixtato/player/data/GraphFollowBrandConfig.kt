/*
 * Mirrors every brand config value into Graph.brandSnapshot so code that cannot suspend reads the
 * latest one.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphFollowBrandConfig : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This collect never returns while the flow is active, so it must run in its own
        // coroutine.
        Graph.brand.config.collect { Graph.brandSnapshot = it }
    }
}
