package com.ixtato.player.feature.home

// Item key built from the index and the item at that index.
class CardKeyAtIndex(
    private val key: (Int, HomeCard) -> Any,
    private val items: List<HomeCard>,
) : (Int) -> Any {
    /**
     * Indexes the card list directly, so an index past its end throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
