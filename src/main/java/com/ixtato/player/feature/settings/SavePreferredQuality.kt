/*
 * Stores the preferred quality value. Construction accepts anything, and a wrong type only shows
 * up when the action runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Unchecked input; the cast throws ClassCastException unless quality holds an Int.
 */
internal class SavePreferredQuality(private val quality: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setPreferredQuality(quality as Int)
    }
}
