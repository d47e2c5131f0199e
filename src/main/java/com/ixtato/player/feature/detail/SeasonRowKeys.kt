/*
 * Preview key handler shared by the season chips and the season download chip. Only key-down
 * events are considered. Returning true consumes the event, so default focus movement does not
 * also run; false lets it through.
 */
package com.ixtato.player.feature.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.ixtato.player.data.MediaRef

import kotlinx.coroutines.CoroutineScope

/**
 * Key handler for the row above the episodes: down goes to the first episode, up returns to the
 * play button.
 */
internal class SeasonRowKeys(
    private val startRef: MediaRef?,
    private val rowScope: RowScope,
    private val hasEpisodes: Boolean,
    private val scope: CoroutineScope,
    private val epListState: LazyListState,
    private val firstEpisodeFocus: FocusRequester,
    private val playFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up is never consumed, so the release of a handled press passes through.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            // Whether Down is consumed depends on what focusFirstEpisode returns.
            e.key == Key.DirectionDown -> focusFirstEpisode(hasEpisodes, scope, epListState, firstEpisodeFocus)
            // Up is claimed only when there is something to start; otherwise it falls through to
            // default navigation.
            e.key == Key.DirectionUp && startRef != null -> {
                // A focus request fails when the target is not attached, and that failure is
                // ignored, not thrown.
                rowScope.runCatching { playFocus.requestFocus() }
                // Up is consumed even when the focus request failed.
                true
            }
            else -> false
        }
    }
}
