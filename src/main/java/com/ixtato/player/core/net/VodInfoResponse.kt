package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `get_vod_info`: the film's metadata and its stream data. */
@Serializable
data class VodInfoResponse(
    val info: VodInfoMeta? = null,
    @SerialName("movie_data") val movieData: VodMovieData? = null,
)
