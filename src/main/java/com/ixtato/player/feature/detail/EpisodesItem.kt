/*
 * Renders the episode row on a detail screen as a class that is itself a composable function over
 * a lazy item scope, so an instance can serve as a lazy list item. Key events go first to an
 * EpisodesUpToSeason handler, and each card is drawn by an EpisodeCardItem built with the row's
 * episodes and callbacks. Both share the season, show id and chip focus states and the first
 * episode focus requester.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.ixtato.player.core.net.Episode
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.Progress
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.wheelScrollsRow

import kotlinx.coroutines.CoroutineScope

/** Horizontal row of episode cards for the selected season. */
internal class EpisodesItem(
    private val epListState: LazyListState,
    private val seasonKeys: List<String>,
    private val hasEpisodes: Boolean,
    private val scope: CoroutineScope,
    private val seasonDelegate: MutableState<String>,
    private val seasonListState: LazyListState,
    private val eps: List<Episode>,
    private val title: String?,
    private val client: XtreamClient,
    private val cover: String?,
    private val watchMapDelegate: State<Map<String, Progress>>,
    private val queue: List<MediaRef>,
    private val showIdDelegate: MutableState<Long>,
    private val backdropUrl: String?,
    private val onPlay: (MediaRef) -> Unit,
    private val src: String?,
    private val epChipFocusedDelegate: MutableState<Boolean>,
    private val firstEpisodeFocus: FocusRequester,
    private val selectedChipFocus: FocusRequester,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The item scope passed in is not used; the row reads only the values held by the constructor.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // epListState drives both the row's scrolling and the wheel modifier, so mouse wheel and
        // keys move the same list.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .wheelScrollsRow(epListState)
                .onPreviewKeyEvent(remember(seasonKeys, hasEpisodes, scope, epListState, seasonDelegate, seasonListState) {
                    // The handler is rebuilt only when a remember key changes; a new chip focus
                    // state or focus requester on its own reuses the earlier handler.
                    EpisodesUpToSeason(seasonKeys, epChipFocusedDelegate, scope, hasEpisodes, epListState, firstEpisodeFocus, seasonDelegate, seasonListState, selectedChipFocus)
                }),
            state = epListState,
            contentPadding = PaddingValues(start = 44.dp, top = 8.dp, end = 32.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With a null key, items are identified by position, so an empty eps list gives no
            // cards.
            items(
                eps.size,
                key = null,
                contentType = NoEpisodeContentType(eps),
            ) { i ->
                EpisodeCardItem(eps, cover, firstEpisodeFocus, queue, showIdDelegate, backdropUrl, onPlay, title, client, src, seasonDelegate, watchMapDelegate, epChipFocusedDelegate)(this, i)
            }
        }
    }
}
