package com.ixtato.player.feature.catalog

/** Key lambda for itemsIndexed: applies the key function to the index
 *  and the item at that index. */
class PosterItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must be within items; otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
