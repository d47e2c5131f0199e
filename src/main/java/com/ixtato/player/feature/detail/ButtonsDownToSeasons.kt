/*
 * Acts as a key handler that reacts only to Down key-down events. For those it hands the whole
 * focus decision to focusSelectedSeason and returns that call's result as the consumed flag.
 * Season keys, list states, the season holder and both focus requesters are passed through
 * unchanged, so the handler adds nothing beyond the event filter.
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

/**
 * Key handler that moves focus from the season row down to the selected season's chip or the
 * episodes.
 */
internal class ButtonsDownToSeasons(
    private val seasonKeys: List<String>,
    private val scope: CoroutineScope,
    private val hasEpisodes: Boolean,
    private val epListState: LazyListState,
    private val firstEpisodeFocus: FocusRequester,
    private val seasonState: MutableState<String>,
    private val seasonListState: LazyListState,
    private val selectedChipFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down is handled, so the matching key-up does not trigger a second focus move.
        if (e.type != KeyEventType.KeyDown) return false
        // Every key but down returns false, leaving other directions and confirm to the default
        // focus handling.
        return if (e.key == Key.DirectionDown) {
            // Down is consumed only when focusSelectedSeason returns true; a false result leaves
            // the key to the default focus search.
            focusSelectedSeason(seasonKeys, scope, hasEpisodes, epListState, firstEpisodeFocus, seasonState, seasonListState, selectedChipFocus)
        } else {
            false
        }
    }
}
