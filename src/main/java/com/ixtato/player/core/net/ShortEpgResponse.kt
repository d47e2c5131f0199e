/*
 * Holds the decoded listings of a short EPG reply.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent epg_listings key decodes to an empty list.
 */
@Serializable
data class ShortEpgResponse(
    @SerialName("epg_listings") val listings: List<EpgListing> = emptyList(),
)
