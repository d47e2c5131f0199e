/*
 * Supplies the header cell of the titles section in the My List grid, passing the titles label and
 * the number of titles to Heading.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ixtato.player.R
import com.ixtato.player.data.MediaRef

/**
 * The count is read from the list this heading was built with.
 */
internal class TitlesHeading(private val titles: List<MediaRef>) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
        // Header cell for the favourite movies section, showing the title count beside the label.
        Heading(androidx.compose.ui.res.stringResource(R.string.mylist_titles), titles.size);
    }
}
