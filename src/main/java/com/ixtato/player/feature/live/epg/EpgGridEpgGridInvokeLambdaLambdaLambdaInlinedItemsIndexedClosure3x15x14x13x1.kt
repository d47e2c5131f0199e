package com.ixtato.player.feature.live.epg

class EpgGridEpgGridInvokeLambdaLambdaLambdaInlinedItemsIndexedClosure3x15x14x13x1<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Builds the key from the index and its item; the index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
