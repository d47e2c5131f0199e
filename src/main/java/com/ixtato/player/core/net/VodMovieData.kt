/*
 * Carries one movie entry decoded from JSON; absent keys take their defaults.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The stream_id value is decoded through LenientLongSerializer.
 */
@Serializable
data class VodMovieData(
    @Serializable(with = LenientLongSerializer::class)
    @SerialName("stream_id") val streamId: Long = 0L,
    val name: String = "",
    @SerialName("container_extension") val ext: String = "mp4",
)
