/*
 * Turns a long click on one poster into one of three results: a view-specific menu opened by
 * setting a state holder, a favourite toggled through toggleFav, or nothing.
 */
package com.ixtato.player.feature.catalog

import androidx.compose.runtime.MutableState

import com.ixtato.player.data.XtreamClient

import kotlinx.coroutines.CoroutineScope

/**
 * The poster is fixed at construction, while itemsCat is read on every long click rather than when
 * the handler is built.
 */
internal class PosterLongClick(
    private val poster: PosterItem,
    private val itemsCat: MutableState<String>,
    private val favMenuFor: MutableState<PosterItem?>,
    private val continueMenuFor: MutableState<PosterItem?>,
    private val scope: CoroutineScope,
    private val client: XtreamClient,
    private val pid: String
) : () -> Unit {
    /**
     * The "__fav__" and "__continue__" views open their own menu for the poster; elsewhere it
     * toggles the favourite, and only when favEnabled is set, otherwise nothing happens.
     */
    override fun invoke() {
        if (itemsCat.value == "__fav__") favMenuFor.value = poster
        else if (itemsCat.value == "__continue__") continueMenuFor.value = poster
        else if (poster.favEnabled) toggleFav(scope, client, pid, poster)
    }
}
