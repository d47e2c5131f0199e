/*
 * Flips the favourite state of one series reference for one store pid when invoked as a suspend
 * function; it ignores the scope argument, so the library write runs in whatever coroutine calls
 * it.
 */
package com.ixtato.player.feature.detail

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef

import kotlinx.coroutines.CoroutineScope

// Toggles the favourite state of the given item in the scoped library.
internal class ToggleSeriesFavourite(
    private val storePid: String,
    private val favRef: MediaRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The favourite is written to the library scoped by storePid, so the same item can differ
        // between stores.
        Graph.library.toggleFav(Graph.scoped(storePid), favRef)
    }
}
