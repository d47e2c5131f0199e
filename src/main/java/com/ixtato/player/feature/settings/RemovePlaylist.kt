/*
 * A suspend action that deletes a profile by its id and then rebuilds. If the removal throws, the
 * rebuild is skipped.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import kotlinx.coroutines.CoroutineScope

internal class RemovePlaylist(
    private val p: Profile,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // rebuild follows the removal so the list drops the deleted profile.
        Graph.removeProfile(p.id); rebuild()
    }
}
