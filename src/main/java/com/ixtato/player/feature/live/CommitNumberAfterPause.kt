/*
 * Waits, then commits the channel number typed so far. LiveBrowser launches this from an effect
 * keyed on the entry text, so each new digit cancels the pending wait and starts it again, and the
 * commit happens only after 1500 ms with no new input.
 */
package com.ixtato.player.feature.live

import androidx.compose.runtime.MutableState
import com.ixtato.player.feature.live.epg.EpgGridState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits 1500 ms after number entry, then commits the typed channel number.
 */
internal class CommitNumberAfterPause(
    private val model: LiveModel,
    private val scope: CoroutineScope,
    private val numEntry: MutableState<String>,
    private val grid: EpgGridState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Gives the user time to type further digits before the number is committed.
        delay(1500)
        // commitNum clears the entry, which restarts the effect and cancels this coroutine. That
        // is why it gets the outer scope, so its focus launch outlives this coroutine.
        commitNum(model, scope, numEntry, grid)
    }
}
