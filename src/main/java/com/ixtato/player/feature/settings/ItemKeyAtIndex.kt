/*
 * Turns a key function over index and item into an index-only lambda by looking the item up in
 * items.
 */
package com.ixtato.player.feature.settings

class ItemKeyAtIndex(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>
) : (Int) -> Any {
    /**
     * Keys must be stable and unique per item or Compose will mix up row state.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
