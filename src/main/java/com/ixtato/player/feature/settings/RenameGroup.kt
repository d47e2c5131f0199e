/*
 * A suspend action that renames the group with id under profile pid to v. All three values are
 * captured when the action is built.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

internal class RenameGroup(
    private val pid: String,
    private val id: String,
    private val v: String,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // rebuild runs only after rename returns, so the menu shows the new name.
        Graph.groups.rename(pid, id, v); rebuild()
    }
}
