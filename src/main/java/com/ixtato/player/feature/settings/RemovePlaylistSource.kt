/*
 * A suspend action that detaches one playlist source, found by its own id together with the owning
 * profile's id. If removeSource throws, rebuild never runs.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.PlaylistSource
import com.ixtato.player.data.Profile
import kotlinx.coroutines.CoroutineScope

internal class RemovePlaylistSource(
    private val ap: Profile,
    private val src: PlaylistSource,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Removes only src from profile ap; rebuild then refreshes the list.
        Graph.removeSource(ap.id, src.id); rebuild()
    }
}
