/*
 * Grid item content that draws the My List channels heading, a localized label paired with the
 * channel count, as a reusable composable function object. The item scope it receives is not used.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixtato.player.R

internal class ChannelsHeading(
    private val channels: List<com.ixtato.player.data.MediaRef>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyGridItemScope) {
        // Header above the channel row; the count is the full channel list size, so it reads 0
        // when the list is empty.
        Heading(label = stringResource(id = R.string.mylist_channels), count = channels.size)
    }
}
