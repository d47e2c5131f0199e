/*
 * Every card gets null, so the grid treats all cards as one type.
 */
package com.ixtato.player.feature.sports

/**
 * Default content type for grid items: always null.
 */
object NoCardContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
