package com.ixtato.player.feature.live

import androidx.compose.runtime.DisposableEffectResult

import com.ixtato.player.LivePlayer
import com.ixtato.player.PlayerSignals

/* Stop the player on dispose unless the player signals report it as still active. */
class StopPreviewOnDispose : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; playback is kept alive whenever
     * PlayerSignals.active is true.
     */
    override fun dispose() { if (!PlayerSignals.active) LivePlayer.stop() }
}
