package com.ixtato.player.feature.mylist

class ChannelRowTypeFn(
    private val items: List<com.ixtato.player.data.MediaRef>,
) : Function1<Int, Any?> {
    // All channel tiles share one content type.
    override operator fun invoke(index: Int): Any? {
        // Indexing keeps out-of-range access failing here; the result is unused.
        items[index]
        return null
    }
}
