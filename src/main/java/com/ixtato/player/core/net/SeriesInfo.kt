package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a payload missing either key still decodes.
 */
@Serializable
data class SeriesInfo(
    val info: SeriesInfoMeta? = null,
    // Episodes are keyed by season; decoded leniently so malformed entries don't fail the whole payload.
    @Serializable(with = LenientMapSerializer::class)
    val episodes: Map<String, List<Episode>> = emptyMap(),
)
