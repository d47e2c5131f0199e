/*
 * Bundles a sports section, an optional day and that group's events.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SportEvent
import java.time.LocalDate

data class SportsGroup(
    val section: SportsSection,
    val day: LocalDate?,
    val events: List<SportEvent>,
)
