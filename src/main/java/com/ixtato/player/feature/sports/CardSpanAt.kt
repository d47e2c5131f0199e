/*
 * Calls span with the grid's scope and items[index]. The span function SportsTab passes ignores
 * both and always gives one cell. An index past the end of items throws.
 */
package com.ixtato.player.feature.sports

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Turns an index into a span by looking up the item and passing it, with the scope, to the
 * per-item span function.
 */
class CardSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(spanScope, items[index])
    }
}
