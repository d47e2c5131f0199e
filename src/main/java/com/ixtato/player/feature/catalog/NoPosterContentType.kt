/*
 * Gives every grid index a null content type, so all poster slots share one content type.
 */
package com.ixtato.player.feature.catalog

/** Content-type lambda for itemsIndexed; no content type is given, so
 *  every item yields null. */
class NoPosterContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, although the item itself is not used.
        items[index]
        return null
    }
}
