/*
 * Stores the skip-intro length in seconds from an untyped value captured when the action was
 * built.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveSkipIntroSeconds(
    private val it: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws ClassCastException unless it is a non-null Int.
        Graph.settings.setSkipIntroSeconds(it as Int)
    }
}
