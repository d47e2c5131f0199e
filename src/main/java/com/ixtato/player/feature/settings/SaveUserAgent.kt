/*
 * Stores the custom user agent string captured at construction through the settings store when
 * invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * The agent string is passed to the store exactly as captured, without trimming.
 */
internal class SaveUserAgent(private val agent: String) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setUserAgent(agent)
    }
}
