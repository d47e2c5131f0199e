/*
 * An index-to-content-type lambda for a list of items. It returns null for every valid index.
 */
package com.ixtato.player.feature.settings

class NoItemContentType(
    private val items: List<Item>
) : (Int) -> Any? {
    // Items share a single, unspecified content type.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index even though the result is unused.
        items[i]
        return null
    }
}
