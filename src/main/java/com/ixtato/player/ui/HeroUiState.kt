package com.ixtato.player.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixtato.player.data.HeroDetails
import com.ixtato.player.data.HeroTitle

/**
 * Mutable hero state shared between [rememberHomeHero] (which drives it) and the
 * screens that render it. [current] is null when there is no pick at [index].
 */
@Stable
class HeroUiState(initial: List<HeroTitle>, start: Int = 0, known: HeroDetails? = null) {
    /**
     * Replacing the list triggers recomposition and restarts the rotation loop, which is keyed on
     * this value.
     */
    var picks by mutableStateOf(initial)
    var index by mutableIntStateOf(start)
    var details by mutableStateOf(known)

    /** Freezes rotation. */
    var paused by mutableStateOf(false)

    /**
     * Null for an empty list or an index out of range, so readers need no bounds check.
     */
    val current: HeroTitle? get() = picks.getOrNull(index)
}
