/*
 * Writes the captured own-DNS flag. Every invocation of the same instance writes the same value.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Captures the flag so setOwnDns runs later inside a suspend call.
 */
internal class SaveOwnDns(private val enabled: Boolean) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setOwnDns(enabled)
    }
}
