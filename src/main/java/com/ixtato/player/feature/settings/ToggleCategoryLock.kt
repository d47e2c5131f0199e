/*
 * Settings action, run as a suspend function of a coroutine scope, that flips the restricted flag
 * of one category under the profile id pid and then calls rebuild.
 */
package com.ixtato.player.feature.settings

import com.ixtato.player.core.net.Category
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

/**
 * Toggle one category's lock, then rebuild the section so the
 * change shows up.
 */
internal class ToggleCategoryLock(
    private val pid: String,
    private val category: Category,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is never read; the work runs in the caller's coroutine and nothing new is
     * launched.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The lock is flipped, not set, so invoking twice restores the previous state.
        Graph.groups.toggleRestrictedCat(pid, category.id)
        // Runs only after the toggle returns, so the rebuilt rows read the new lock.
        rebuild()
    }
}
