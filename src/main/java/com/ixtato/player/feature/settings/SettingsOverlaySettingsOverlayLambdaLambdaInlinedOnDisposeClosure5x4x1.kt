package com.ixtato.player.feature.settings

import androidx.compose.runtime.DisposableEffectResult

class SettingsOverlaySettingsOverlayLambdaLambdaInlinedOnDisposeClosure5x4x1 : DisposableEffectResult {
    override fun dispose() {
        // Leaving the overlay relocks the parental gate and drops any pending request, so
        // reopening must ask again.
        ParentalAsk.unlocked = false; ParentalAsk.pending = null
    }
}
