package com.ixtato.player.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global input-modality flag: a single "is the mouse active?" flag describes
 * whether the mouse or the keyboard/remote is driving the UI.
 */
object Input {
    /**
     * Backed by Compose state, so composables reading it recompose when the modality flips.
     */
    var mouse: Boolean by mutableStateOf(false) // default: starts in keyboard/remote mode
    // true  = mouse active.
    // false = DPAD remote + keyboard active.
}
