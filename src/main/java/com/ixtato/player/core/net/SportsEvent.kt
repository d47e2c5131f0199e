package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One sports event entry with its stream, channel, title, league and optional logo. */
@Serializable
data class SportsEvent(
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0L,
    val channel: String = "",
    val title: String = "",
    val league: String = "",
    val logo: String? = null,
)
