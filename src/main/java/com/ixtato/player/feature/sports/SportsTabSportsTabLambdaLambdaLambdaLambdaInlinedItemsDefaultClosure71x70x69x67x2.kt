package com.ixtato.player.feature.sports

/**
 * Adapts a per-item key function to the index-based form the lazy grid asks for.
 */
class SportsTabSportsTabLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure71x70x69x67x2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
