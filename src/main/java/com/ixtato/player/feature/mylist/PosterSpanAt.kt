/*
 * Span callback for the poster items of the My List grid. It turns a span lambda that also takes
 * the item into the two-argument form that the grid's items call accepts; MyList passes one that
 * gives every poster a single cell.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosterSpanAt(private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        // Span for the item at p2, passing the item itself to the span callback; p2 must index
        // into items.
        return span.invoke(p1, p2, items[p2]);
    }
}
