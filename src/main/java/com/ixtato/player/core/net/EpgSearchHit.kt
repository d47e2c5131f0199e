package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Treffer einer EPG-Suche.
 *
 * ALLE Felder optional; Zahlen werden tolerant gelesen.
 */
@Serializable
data class EpgSearchHit(
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0,
    val name: String? = null,
    @SerialName("stream_icon") val icon: String? = null,
    val title: String? = null,
    @Serializable(with = LenientLongSerializer::class) val start: Long = 0,
    @Serializable(with = LenientLongSerializer::class) val stop: Long = 0,
    @SerialName("now_playing") @Serializable(with = LenientIntSerializer::class) val nowPlaying: Int = 0,
    @SerialName("tv_archive") @Serializable(with = LenientIntSerializer::class) val tvArchive: Int = 0,
    @SerialName("is_adult") @Serializable(with = LenientIntSerializer::class) val isAdult: Int = 0,
    @SerialName("category_id") val categoryId: String? = null,
)
