/*
 * Draws the favourite channels as one horizontal lazy row inside a single full-width cell of the
 * My List grid. The grid item calls FavouriteChannelRow, which lays out the row with the shared
 * row state and passes every argument on to buildChannelRow. That builds one FavouriteChannelTile
 * and emits one keyed item per channel, each calling the tile with its own index. readFocused and
 * setFocused wrap a tile's focus flag.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.ixtato.player.data.MediaRef
import com.ixtato.player.feature.shell.RailFocus

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type, so MyList can build one instance and pass it as the
 * content of the "channels" grid item.
 */
internal class FavouriteChannelRow(
    private val row: LazyListState,
    private val channels: List<MediaRef>,
    private val focusRequesters: HashMap<String, FocusRequester>,
    private val onPlay: (MediaRef) -> Unit,
    private val rail: RailFocus,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val chanPos: Int,
    private val titles: List<MediaRef>,
    private val firstPoster: Int,
    private val tile: Long,
    private val menuFor: MutableState<MediaRef?>,
) : @Composable (LazyGridItemScope) -> Unit {
    /**
     * The row state comes from MyList, so focusChannel can scroll this same row from outside it.
     */
    @Composable
    override operator fun invoke(itemScope: LazyGridItemScope) {
        // Single swipeable channel row.
        LazyRow(
            state = row,
            contentPadding = PaddingValues(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The grid state, row state and focus requesters are passed through so each tile can
            // scroll and move focus in both lists.
            buildChannelRow(
                channels,
                onPlay,
                rail,
                scope,
                grid,
                row,
                focusRequesters,
                chanPos,
                titles,
                firstPoster,
                menuFor,
                tile,
            )
        }
    }
}

/**
 * The builder emits one item per channel, so an empty list produces an empty row.
 */
private fun LazyListScope.buildChannelRow(
    channels: List<MediaRef>,
    onPlay: (MediaRef) -> Unit,
    rail: RailFocus,
    scope: CoroutineScope,
    grid: LazyGridState,
    row: LazyListState,
    focusRequesters: HashMap<String, FocusRequester>,
    chanPos: Int,
    titles: List<MediaRef>,
    firstPoster: Int,
    menuFor: MutableState<MediaRef?>,
    tile: Long,
) {
    // One tile object serves every item; each item only supplies its index, and the tile looks the
    // channel up in the list.
    val content = FavouriteChannelTile(
        channels,
        channels,
        onPlay,
        rail,
        scope,
        grid,
        row,
        focusRequesters,
        chanPos,
        titles,
        firstPoster,
        menuFor,
        tile,
    )
    // Keys come from each channel's key, so a tile keeps its remembered focus flag and requester
    // when channels before it are added or removed.
    items(
        count = channels.size,
        key = ChannelRowKeyFn({ _, r -> r.key }, channels),
        contentType = ChannelRowTypeFn(channels),
    ) { i -> content(this, i) }
}

/** true when this tile holds focus. */
internal fun readFocused(it: MutableState<Boolean>): Boolean = it.value

/**
 * Writes focus state; reads through readFocused see the new value on the next recomposition.
 */
internal fun setFocused(it: MutableState<Boolean>, v: Boolean) {
    // Writing a MutableState schedules recomposition of every reader of the flag.
    it.value = v
}
