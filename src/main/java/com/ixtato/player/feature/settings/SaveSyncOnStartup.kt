/*
 * Stores the sync-on-startup flag. Repeated invocations keep writing the same captured value.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Captures the toggle value so the settings write can run later as a suspend call.
 */
internal class SaveSyncOnStartup(private val on: Boolean) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setSyncOnStartup(on)
    }
}
