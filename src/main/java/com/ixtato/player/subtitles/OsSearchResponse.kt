package com.ixtato.player.subtitles

import com.ixtato.player.core.net.LenientIntSerializer
import kotlinx.serialization.Serializable

/** Result envelope of a subtitle search. */
@Serializable
data class OsSearchResponse(
    @Serializable(with = LenientIntSerializer::class) val total_count: Int = 0,
    val data: List<OsSubtitleData> = emptyList(),
)
