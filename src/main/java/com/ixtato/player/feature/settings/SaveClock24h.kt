/*
 * Stores whether the clock uses 24-hour format, using the flag captured when the action was built.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveClock24h(
    private val value: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The value is a non-null Boolean, so it is passed on without any cast.
        Graph.settings.setClock24h(value)
    }
}
