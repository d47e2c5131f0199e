package com.ixtato.player.feature.sports

/**
 * Default content type for grid items: always null.
 */
object SportsTabSportsTabLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure71x70x69x67x1 : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
