/*
 * Calls play once per click with the values captured when this was created. channelsState is read
 * only at click time, so channels loaded after creation are used.
 */
package com.ixtato.player.feature.sports

import androidx.compose.runtime.MutableState
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SportEvent

/**
 * Plays the event with the same arguments as PlayEventAction, but as a block body that returns
 * Unit.
 */
internal class PlayEventOnClick(
    private val e: SportEvent,
    private val ctx: android.content.Context,
    private val now: Long,
    private val client: com.ixtato.player.data.XtreamClient?,
    private val shownEvents: List<SportEvent>,
    private val onPlay: (com.ixtato.player.data.MediaRef) -> Unit,
    private val channelsState: MutableState<Map<Long, LiveStream>>,
) : () -> Unit {
    override fun invoke() {
        play(ctx, now, client, shownEvents, onPlay, channelsState, e)
    }
}
