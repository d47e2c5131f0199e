/*
 * A suspend action for a movie's detail screen that flips one movie reference's favourite flag in
 * the shared library when invoked; the coroutine scope it is given goes unused, so it runs in the
 * caller's coroutine.
 */
package com.ixtato.player.feature.detail

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import kotlinx.coroutines.CoroutineScope

internal class ToggleMovieFavourite(
    private val storePid: String,
    private val ref: MediaRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The favourite flag is keyed by the store-scoped value from Graph.scoped(storePid), so
        // the same ref under another store pid is a separate entry.
        Graph.library.toggleFav(Graph.scoped(storePid), ref)
    }
}
