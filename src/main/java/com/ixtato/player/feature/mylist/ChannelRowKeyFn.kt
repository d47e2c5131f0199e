/*
 * Adapts a key lambda taking (index, item) into an index-only function by looking up items[index].
 */
package com.ixtato.player.feature.mylist

class ChannelRowKeyFn(
    private val key: (index: Int, item: com.ixtato.player.data.MediaRef) -> Any,
    private val items: List<com.ixtato.player.data.MediaRef>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
