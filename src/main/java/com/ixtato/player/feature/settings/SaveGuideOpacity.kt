/*
 * Stores the guide opacity from an untyped captured value, which is cast to Int only when the
 * action runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveGuideOpacity(
    private val value: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws if value is null or not an Int.
        Graph.settings.setGuideOpacity(value as Int)
    }
}
