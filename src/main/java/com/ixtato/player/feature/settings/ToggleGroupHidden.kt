/*
 * Suspend action that flips the hidden flag of group id under profile pid in Graph.groups, then
 * calls rebuild so the section shows the new state.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

internal class ToggleGroupHidden(
    private val pid: String,
    private val id: String,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Toggles rather than sets, so invoking it twice restores the original state.
        Graph.groups.toggleHidden(pid, id); rebuild()
    }
}
