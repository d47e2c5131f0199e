/*
 * Serializable wrapper around a list of SportsEvent items.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * A missing events field decodes as an empty list, not an error.
 */
@Serializable
data class SportsNowResponse(
    val events: List<SportsEvent> = emptyList(),
)
