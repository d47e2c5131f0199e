/*
 * Maps a list index to the content type of the item at that position, by applying a per-item
 * selector.
 */
package com.ixtato.player.ui

class CastItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged for that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
