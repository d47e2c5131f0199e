/*
 * Wraps DownloadEngine.load as a suspend (CoroutineScope) -> Unit task, so it can be passed
 * wherever that function type is taken.
 */
package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

/** Boots the persisted queue by loading saved downloads into the engine. */
internal class LoadSavedDownloads(private val e: DownloadEngine) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; only the engine's own load runs.
        e.load()
    }
}
