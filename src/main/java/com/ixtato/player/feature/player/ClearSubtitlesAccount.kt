/*
 * A coroutine body that, once launched, clears the stored OpenSubtitles account through the shared
 * settings store.
 */
package com.ixtato.player.feature.player

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

// Clear the stored OpenSubtitles account.
internal class ClearSubtitlesAccount : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs as a coroutine, so the account is not yet cleared when the launching code
        // continues.
        Graph.settings.clearOpensubtitlesAccount()
    }
}
