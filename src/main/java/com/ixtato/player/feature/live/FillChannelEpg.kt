/*
 * Suspend callable for guide requests from the grid; it fills programmes for one stream id on the
 * model and ignores its scope argument.
 */
package com.ixtato.player.feature.live

import kotlinx.coroutines.CoroutineScope

/**
 * Fills the programme guide for the channel with this sid.
 */
internal class FillChannelEpg(
    private val model: LiveModel,
    private val sid: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        model.fillEpg(sid)
    }
}
