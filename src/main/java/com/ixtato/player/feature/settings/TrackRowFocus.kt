/*
 * Focus callback for the track row at index idx: gaining focus writes idx to both lastFocused and
 * focusedNow, while losing focus clears focusedNow to -1.
 */
package com.ixtato.player.feature.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState

internal class TrackRowFocus(
    private val idx: Int,
    private val lastFocused: MutableIntState,
    private val focusedNow: MutableIntState
) : (FocusState) -> Unit {
    override fun invoke(f: FocusState) {
        if (f.hasFocus) {
            lastFocused.intValue = idx
            focusedNow.intValue = idx
        } else if (focusedNow.intValue == idx) {
            // Cleared only while it still holds this row's idx, so a blur from this row can't wipe
            // the index another row has already written; lastFocused keeps idx.
            focusedNow.intValue = -1
        }
    }
}
