/*
 * Writes one subtitle scale value to the settings store; as a suspend function of a CoroutineScope
 * it can be launched directly, and the scope is ignored.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

// Persist the global subtitle scale.
internal class SaveSubtitleScale(
    private val v: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // v is passed through as given; this closure applies no range check.
        Graph.settings.setSubtitleScale(v)
    }
}
