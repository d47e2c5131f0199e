package com.ixtato.player.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * App-lifetime holder for a pending update offer, kept outside the
 * composition as observable Compose state.
 */
object UpdateOffer {
    /**
     * Backing the property with mutableStateOf lets composables reading pending recompose when it
     * changes.
     */
    private val state: MutableState<AppUpdater.Available?> = mutableStateOf(null)

    var pending: AppUpdater.Available?
        get() = state.value
        set(v) {
            // Writing null clears the offer for every observer.
            state.value = v
        }
}
