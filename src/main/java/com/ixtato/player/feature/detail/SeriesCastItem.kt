/*
 * Wraps CastRow as a lazy-list item for the series page; the item scope is not used.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtato.player.core.net.CastMember
import com.ixtato.player.ui.CastRow

/** Cast row item. */
internal class SeriesCastItem(private val castListMerged: List<CastMember>) : @Composable (LazyItemScope) -> Unit {
    /**
     * The caller composes this only when the merged cast list is non-empty.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The padding sets 10 dp above the cast row and 12 dp below it.
        CastRow(castListMerged, Modifier.padding(top = 10.dp, bottom = 12.dp))
    }
}
