/*
 * Renames a category in the shared group store, reloads the model's categories and moves focus
 * back to the category column, all as one suspend block.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.Graph
import com.ixtato.player.ui.tv.CategoryColumnState
import kotlinx.coroutines.CoroutineScope

/**
 * Renames the category, reloads categories, then refocuses the category column.
 */
internal class RenameCategoryAndRefocus(
    private val pid: String,
    private val id: String,
    private val v: String,
    private val model: LiveModel,
    private val scope: CoroutineScope,
    private val cats: CategoryColumnState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The rename must finish first so the reload picks up the new name.
        Graph.groups.rename(pid, id, v)
        model.loadCategories()
        // Focus uses the scope stored at construction; the coroutineScope this block runs in goes
        // unused.
        focusCategory(model, scope, cats)
    }
}
