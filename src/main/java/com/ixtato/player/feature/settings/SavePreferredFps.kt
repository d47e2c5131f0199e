/*
 * Suspend action that stores a captured frame-rate in settings.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/** Persist the user's preferred frame-rate. */
internal class SavePreferredFps(
    private val value: Any?,
) : suspend () -> Unit {
    /**
     * The value must be a non-null Int, or the cast throws.
     */
    override suspend fun invoke() { Graph.settings.setPreferredFps(value as Int) }
}
