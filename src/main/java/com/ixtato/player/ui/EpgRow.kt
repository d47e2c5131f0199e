package com.ixtato.player.ui

import com.ixtato.player.data.Programme

/**
 * The EPG panel's two row kinds, as one sealed type: a separator header or a
 * real programme.
 */
sealed interface EpgRow {
    /**
     * A non-programme row, so index-based code must not assume every row holds a Programme.
     */
    data class Header(val label: String) : EpgRow
    data class Prog(val p: Programme) : EpgRow
}
