package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 搜索结果条目;数值字段用宽松解析
@Serializable
data class SearchStream(
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0,
    val name: String = "",
    @SerialName("stream_icon") val icon: String? = null,
    val quality: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val fps: Double = 0.0,
    @SerialName("category_name") val categoryName: String = "",
    @SerialName("is_adult") @Serializable(with = LenientIntSerializer::class) val isAdult: Int = 0,
    @SerialName("category_id") val categoryId: String = "",
)
