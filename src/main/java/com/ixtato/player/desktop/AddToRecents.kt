/*
 * Records a played item in the recents of whichever profile is active when the block runs. It is
 * launched as a coroutine body, so playback does not wait on it.
 */
package com.ixtato.player.desktop

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending block that adds one media reference to the recent list of the active profile.
 */
internal class AddToRecents(
    private val ref: MediaRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Records the item in the active profile's recent list, if any profile is active.
        val profile = Graph.profiles.activeProfile() ?: return
        val lib = Graph.library
        // Library storage is keyed per profile, so recents never mix across profiles.
        val scoped = Graph.scoped(profile.id)
        lib.addRecent(scoped, ref)
    }
}
