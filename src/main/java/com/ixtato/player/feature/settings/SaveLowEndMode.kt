/*
 * Stores the low-end mode value. The action can be built with anything and fails only when it
 * runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Unchecked input; the cast throws ClassCastException unless mode holds an Int.
 */
internal class SaveLowEndMode(private val mode: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setLowEndMode(mode as Int)
    }
}
