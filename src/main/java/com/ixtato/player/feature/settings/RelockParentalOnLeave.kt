/*
 * The disposal half of a DisposableEffect. It resets the shared ParentalAsk state when the effect
 * leaves composition.
 */
package com.ixtato.player.feature.settings

import androidx.compose.runtime.DisposableEffectResult

class RelockParentalOnLeave : DisposableEffectResult {
    override fun dispose() {
        // Leaving the overlay relocks the parental gate and drops any pending request, so
        // reopening must ask again.
        ParentalAsk.unlocked = false; ParentalAsk.pending = null
    }
}
