/*
 * Holds one episode entry decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * onto Kotlin property names.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty text, episode 0, season 1 or
 * extension mp4; number fields and tags use custom lenient serializers.
 */
@Serializable
data class Episode(
    val id: String = "",
    @SerialName("episode_num") @Serializable(with = LenientIntSerializer::class) val episodeNum: Int = 0,
    val title: String = "",
    @SerialName("real_title") val realTitle: String = "",
    @SerialName("container_extension") val ext: String = "mp4",
    @Serializable(with = LenientIntSerializer::class) val season: Int = 1,
    val info: EpisodeInfo? = null,
    val tags: @Serializable(with = LenientMapSerializer::class) Map<String, String>? = null
)
