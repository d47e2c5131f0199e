package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One EPG listing. Start and stop timestamps are kept as strings.
 */
@Serializable
data class EpgListing(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("start_timestamp") val startTs: String = "0",
    @SerialName("stop_timestamp") val stopTs: String = "0",
    @SerialName("now_playing") @Serializable(with = LenientIntSerializer::class) val nowPlaying: Int = 0
)
