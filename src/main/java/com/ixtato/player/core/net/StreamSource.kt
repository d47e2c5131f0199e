package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 一個頻道的某條可播來源。
 */
@Serializable
data class StreamSource(
    @SerialName("src_id") @Serializable(with = LenientLongSerializer::class) val srcId: Long = 0,
    @SerialName("is_primary") @Serializable(with = LenientBoolSerializer::class) val isPrimary: Boolean = false,
    val status: String = "untested",
    @Serializable(with = LenientIntSerializer::class) val width: Int = 0,
    @Serializable(with = LenientIntSerializer::class) val height: Int = 0,
    @Serializable(with = LenientDoubleSerializer::class) val fps: Double = 0.0,
    val quality: String = "",
    @SerialName("bitrate_kbps") @Serializable(with = LenientIntSerializer::class) val bitrateKbps: Int = 0,
    @Serializable(with = LenientDoubleSerializer::class) val reliability: Double? = null,
    @Serializable(with = LenientBoolSerializer::class) val game: Boolean = false,
    /** 來源標籤（可能為空）。 */
    val label: String = "",
    /** 來源所屬頻道名。 */
    val channel: String = "",
)
