package com.ixtato.player.feature.sports

import com.ixtato.player.core.net.SportEvent

/** One focusable event card and where it sits in the grid. */
class SportsTabSlot(
    val e: SportEvent,
    val pos: Int,
    val section: Int,
    val index: Int,
    val size: Int,
)
