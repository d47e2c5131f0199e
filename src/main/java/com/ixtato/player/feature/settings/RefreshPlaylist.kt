/*
 * A suspend action that reloads one profile's playlist through the loader and then closes the
 * caller's panel.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import kotlinx.coroutines.CoroutineScope

internal class RefreshPlaylist(
    private val main: Boolean,
    private val p: Profile,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For the main profile the active client is tried first; otherwise a client is built from
        // p.
        val client = if (main) Graph.activeClient() else null
        // Also falls back to clientFor(p) when activeClient() returns null.
        Graph.refreshWithLoader(client ?: Graph.clientFor(p))
        // onClose runs only after refreshWithLoader returns, so if the refresh throws, the panel
        // stays open.
        onClose()
    }
}
