/*
 * Handles the Up key from the episode area by sending focus back to the season row through
 * focusSelectedSeason, passing along all of its stored lists, focus requesters and state. Because
 * it implements (KeyEvent) -> Boolean, it can be passed directly as a key-event callback. The
 * shared MutableState values are read when each event arrives, not when this object is built.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/** UP (con piu' stagioni e chip episodio non a fuoco) riporta il fuoco sul chip della stagione selezionata. */
internal class EpisodesUpToSeason(
    private val seasonKeys: List<String>,
    private val epChipFocused: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val hasEpisodes: Boolean,
    private val epListState: LazyListState,
    private val firstEpisodeFocus: FocusRequester,
    private val season: MutableState<String>,
    private val seasonListState: LazyListState,
    private val selectedChipFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown matches, so the paired KeyUp returns false. With one season, or while an
     * episode chip holds focus, Up also returns false; otherwise the result is whatever
     * focusSelectedSeason returns.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp && seasonKeys.size > 1 && !epChipFocused.value) focusSelectedSeason(
            seasonKeys, scope, hasEpisodes, epListState, firstEpisodeFocus, season, seasonListState, selectedChipFocus
        ) else false
}
