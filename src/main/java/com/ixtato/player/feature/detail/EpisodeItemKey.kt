/*
 * Builds lazy-list keys by passing each index and the item at that index to the supplied key
 * function.
 */
package com.ixtato.player.feature.detail

class EpisodeItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The key is computed from both the index and the item. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
