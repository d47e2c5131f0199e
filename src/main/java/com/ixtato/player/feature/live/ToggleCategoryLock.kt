/*
 * Flips a category's restricted flag in the shared group store for one pid, then reloads the
 * categories and refocuses the category column.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.Graph
import com.ixtato.player.ui.tv.CategoryColumnState
import kotlinx.coroutines.CoroutineScope

/**
 * Toggles the category's restricted flag, then reloads categories before refocusing so focus lands
 * on the refreshed list.
 */
internal class ToggleCategoryLock(
    private val pid: String,
    private val id: String,
    private val model: LiveModel,
    private val scope: CoroutineScope,
    private val cats: CategoryColumnState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Must run before loadCategories, or the reload would still show the old flag.
        Graph.groups.toggleRestrictedCat(pid, id)
        model.loadCategories()
        // Focus uses the scope stored at construction; the coroutineScope argument goes unused.
        focusCategory(model, scope, cats)
    }
}
