/*
 * Toggles one item's favourite flag in a scoped library, then reloads that scope's favourites into
 * Compose state and sets a refocus index. It runs as a suspend block launched in a coroutine
 * scope, and its steps run in order inside that one coroutine.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef

/**
 * All five values are fixed when the block is built; the two MutableState arguments are where the
 * results go.
 */
internal class ToggleFavouriteAndReload(private val scoped: String, private val r: MediaRef, private val wasTitle: Int, private val refocus: MutableState<Int>, private val favs: MutableState<List<MediaRef>>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The toggle must finish before favourites are read back, so the reloaded list includes
        // the change.
        Graph.library.toggleFav(scoped, r);
        // A negative wasTitle becomes 0, so refocus always targets a valid starting index.
        setRefocus(refocus, wasTitle.coerceAtLeast(0));
        // Takes only the first emission as a one-off snapshot, not a live subscription.
        setFavs(favs, Graph.library.favorites(scoped).first());
    }
}
