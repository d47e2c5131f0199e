/*
 * Gives a lazy list a content type for each card index; the result is always null, but the index
 * is still checked against items.
 */
package com.ixtato.player.feature.home

// Content type for each item; no type is given, so every item yields null.
class NoCardContentType(
    private val items: List<HomeCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The card is still read so an out-of-range index fails here too.
        items[index]
        return null
    }
}
