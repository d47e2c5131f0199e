package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One ranked title: a film ([streamId], [icon]) or a series ([seriesId], [cover]). */
@Serializable
data class PopularItem(
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0,
    @SerialName("series_id") @Serializable(with = LenientLongSerializer::class) val seriesId: Long = 0,
    val name: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val cover: String? = null,
    @SerialName("stream_icon") val icon: String? = null,
)
