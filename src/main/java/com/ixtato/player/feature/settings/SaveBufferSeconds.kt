/*
 * Stores a picked buffer length in seconds. The value is captured untyped and cast only when the
 * action is invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveBufferSeconds(
    private val value: Any?
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Throws ClassCastException if value is null or not an Int.
        Graph.settings.setBuffer(value as Int)
    }
}
