/*
 * Returns type(items[index]); an index past the end of items throws.
 */
package com.ixtato.player.feature.sports

/**
 * Per-index content type, taken from the item at that position.
 */
class CardContentTypeAt(
    private val type: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return type(items[index])
    }
}
