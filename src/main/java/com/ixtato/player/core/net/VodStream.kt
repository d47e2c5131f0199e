package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Video-on-Demand ("movie") item.
 *
 * Example:
 * {"num":1,"name":"Chainsaw...","stream_id":933648,
 *  "stream_icon":"…","category_id":"1","container_extension":"mp4",
 *  "quality":"HD","is_adult":0,"url":""}
 */
@Serializable
data class VodStream(
    @Serializable(with = LenientIntSerializer::class) val num: Int = 0,
    val name: String = "",
    @SerialName("stream_id") @Serializable(with = LenientLongSerializer::class) val streamId: Long = 0L,
    @SerialName("stream_icon") val icon: String? = null,
    @SerialName("category_id") val categoryId: String = "",
    @SerialName("container_extension") val ext: String = "mp4",
    val quality: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val fps: Double = 0.0,
    @SerialName("is_adult") @Serializable(with = LenientIntSerializer::class) val isAdult: Int = 0,
    val url: String = "",
    // Optional rich metadata
    val plot: String? = null,
    @Serializable(with = LenientIntSerializer::class) val year: Int? = null,
    val rating: String? = null,
    val genre: String? = null,
    val vg: String? = null,
    val lg: String? = null,
    val vq: String? = null,
    val vp: String? = null,
    @Serializable(with = LenientIntSerializer::class) val vr: Int = 0
)
