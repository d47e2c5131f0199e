/*
 * Writes the lock-on-open flag captured at construction. Every invocation writes that same value.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Captures the flag so setLockOnOpen runs later inside a suspend call.
 */
internal class SaveLockOnOpen(private val on: Boolean) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setLockOnOpen(on)
    }
}
