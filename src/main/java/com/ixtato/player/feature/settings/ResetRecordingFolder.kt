/*
 * A suspend action for the recording folder row. The folder write and the rebuild run in order in
 * the caller's coroutine, and the scope argument is unused.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

/** Clear the recording folder, then rebuild to refresh the row subtitle. */
internal class ResetRecordingFolder(
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty string is how the folder is cleared; rebuild follows so the subtitle shows it.
        Graph.recordings.setFolder("")
        rebuild()
    }
}
