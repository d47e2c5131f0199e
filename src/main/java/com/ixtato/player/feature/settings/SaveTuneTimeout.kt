/*
 * Stores the tune timeout from a value captured untyped, so a wrong type fails only when the
 * action is invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveTuneTimeout(
    private val v: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws ClassCastException unless v is a non-null Int.
        Graph.settings.setTuneTimeout(v as Int)
    }
}
