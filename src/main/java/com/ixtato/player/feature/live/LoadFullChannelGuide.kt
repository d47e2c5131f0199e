/*
 * Loads the full programme guide for one stream id through the model; the coroutine scope argument
 * goes unused.
 */
package com.ixtato.player.feature.live

import kotlinx.coroutines.CoroutineScope

/**
 * Runs fillEpgAll for the given sid, unlike the plain fillEpg variant.
 */
internal class LoadFullChannelGuide(
    private val model: LiveModel,
    private val sid: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        model.fillEpgAll(sid)
    }
}
