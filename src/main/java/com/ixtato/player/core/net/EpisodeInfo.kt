package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The per-episode info of a series reply; [image] is the episode still. */
@Serializable
data class EpisodeInfo(
    @SerialName("movie_image") val image: String? = null,
)
