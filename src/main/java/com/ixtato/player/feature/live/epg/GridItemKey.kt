/*
 * Adapts an (index, item) key function into an index-only one by looking the item up in items.
 */
package com.ixtato.player.feature.live.epg

class GridItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Builds the key from the index and its item; the index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
