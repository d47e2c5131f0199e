/*
 * Decodes the epg map through LenientMapSerializer; an absent epg key gives an empty map.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CategoryEpgResponse(
    @Serializable(with = LenientMapSerializer::class)
    val epg: Map<String, List<EpgItem>> = emptyMap(),
)
