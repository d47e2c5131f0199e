/*
 * A focus-change callback that copies a chip's focus flag into shared Compose state, so every
 * reader of that state sees each change.
 */
package com.ixtato.player.feature.detail

import androidx.compose.runtime.MutableState

internal class TrackEpisodeChipFocus(private val epChipFocused: MutableState<Boolean>) : (Boolean) -> Unit {
    /**
     * Mirrors the chip's current focus state into epChipFocused, which the UP handler checks.
     */
    override fun invoke(it: Boolean) { epChipFocused.value = it }
}
