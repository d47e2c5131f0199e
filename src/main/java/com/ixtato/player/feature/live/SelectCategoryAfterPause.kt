/*
 * Selects a category and loads its channels after a fixed pause, as a suspend block run in a
 * coroutine.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.core.net.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits briefly before selecting the category and loading its channels.
internal class SelectCategoryAfterPause(
    private val model: LiveModel,
    private val c: Category
) : suspend (CoroutineScope) -> Unit {
    /**
     * If the coroutine is cancelled during the delay, neither the selection nor the load happens.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A 200 ms pause before the category is selected and its channels load.
        delay(200)
        // The category is marked selected before its channels are loaded.
        model.selectedCat = c.id
        model.loadChannels(c.id)
    }
}
