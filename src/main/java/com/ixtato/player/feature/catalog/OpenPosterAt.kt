/*
 * Adapts open to a no-argument click callback by fixing the poster list, tab, open callback, state
 * holders and one index at construction.
 */
package com.ixtato.player.feature.catalog

import androidx.compose.runtime.MutableState

import com.ixtato.player.core.net.Category

/**
 * Click handler bound to one poster position; index is fixed at creation, so it must be rebuilt
 * when items changes.
 */
internal class OpenPosterAt(
    private val index: Int,
    private val items: List<PosterItem>,
    private val tab: String,
    private val onOpen: (Long, String?) -> Unit,
    private val cats: MutableState<List<Category>>,
    private val selected: MutableState<String>,
    private val allItems: MutableState<List<PosterItem>>,
    private val itemsCat: MutableState<String>,
    private val genreFilter: MutableState<String>
) : () -> Unit {
    /**
     * Every click forwards the same list and index, and the instance keeps no state between
     * clicks.
     */
    override fun invoke() {
        open(items, tab, onOpen, cats, selected, allItems, itemsCat, genreFilter, index)
    }
}
