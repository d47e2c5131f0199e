/*
 * Describes one series search result for kotlinx.serialization, mapping snake_case JSON keys and
 * decoding the id and adult flag through custom serializers.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let any key be absent from the input; only cover accepts null.
 */
@Serializable
data class SearchSeries(
    @SerialName("series_id") @Serializable(with = LenientLongSerializer::class) val seriesId: Long = 0,
    val name: String = "",
    val cover: String? = null,
    @SerialName("category_name") val categoryName: String = "",
    @SerialName("is_adult") @Serializable(with = LenientIntSerializer::class) val isAdult: Int = 0,
    @SerialName("category_id") val categoryId: String = ""
)
