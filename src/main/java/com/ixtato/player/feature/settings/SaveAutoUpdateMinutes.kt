/*
 * Stores an auto-update interval in minutes. The value is captured as Any? at construction and
 * converted only when the action is invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

/**
 * Unchecked input; the cast throws ClassCastException unless minutes holds an Int.
 */
internal class SaveAutoUpdateMinutes(private val minutes: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        Graph.settings.setAutoUpdateMinutes(minutes as Int)
    }
}
