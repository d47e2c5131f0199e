/*
 * Stores the captured accent value when invoked. The value's content is not checked here.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveAccentOverride(
    private val value: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws if value is null or not a String.
        Graph.settings.setAccentOverride(value as String)
    }
}
