package com.ixtato.player.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixtato.player.data.ParentalGuard

/** The parental PIN check-in shared across the settings surface. [pending] holds the
 *  action to run once unlocked ([Pair.first]) and the refusal callback ([Pair.second]). */
object ParentalAsk {
    /**
     * Held in Compose state so a non-null value recomposes the settings surface and shows the PIN
     * prompt.
     */
    var pending: Pair<() -> Unit, () -> Unit>? by mutableStateOf(null)
    /**
     * Stays true once any deferred action has run, so later guarded actions skip the PIN check.
     */
    var unlocked = false

    /**
     * Runs block at once when no PIN is needed; otherwise replaces any pending request with this
     * one.
     */
    fun guard(pinCheck: String, action: ParentalGuard.Action, onRefused: () -> Unit = {}, block: () -> Unit) {
        if (!ParentalGuard.needsPin(pinCheck, unlocked, action)) { block(); return }
        // Defer the action until the PIN is entered; a successful unlock runs it.
        pending = ({
            unlocked = true
            block()
        }) to onRefused
    }
}
