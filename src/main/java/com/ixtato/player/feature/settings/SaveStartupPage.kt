/*
 * Stores the startup page value, which is captured untyped at construction and cast to Int when
 * invoked.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph

internal class SaveStartupPage(
    private val value: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws if value is null or not an Int.
        Graph.settings.setStartupPage(value as Int)
    }
}
