/*
 * Returns key(items[index]); the grid needs these keys to be distinct.
 */
package com.ixtato.player.feature.sports

/**
 * Adapts a per-item key function to the index-based form the lazy grid asks for.
 */
class CardKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
