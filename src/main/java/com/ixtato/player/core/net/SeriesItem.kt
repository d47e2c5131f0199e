package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One series of `get_series`, plus the version-grouping fields (vg, lg, vq, vp, vr). */
@Serializable
data class SeriesItem(
    val name: String = "",
    @SerialName("series_id") @Serializable(with = LenientLongSerializer::class) val seriesId: Long = 0L,
    val cover: String? = null,
    @SerialName("category_id") val categoryId: String = "",
    val plot: String? = null,
    val year: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val vg: String? = null,
    val lg: String? = null,
    val vq: String? = null,
    val vp: String? = null,
    @Serializable(with = LenientIntSerializer::class) val vr: Int = 0,
)
