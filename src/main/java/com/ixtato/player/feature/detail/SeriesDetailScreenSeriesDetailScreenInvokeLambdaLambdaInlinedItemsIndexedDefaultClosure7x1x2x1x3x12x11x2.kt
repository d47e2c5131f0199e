package com.ixtato.player.feature.detail

class SeriesDetailScreenSeriesDetailScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure7x1x2x1x3x12x11x2(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Always yields null, yet still reads items[index], so a bad index throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
