package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** One device entry. Numeric and boolean fields go through the lenient serializers. */
@Serializable
data class DeviceCard(
    @Serializable(with = LenientLongSerializer::class)
    val id: Long = 0,
    val name: String = "",
    val model: String = "",
    val kind: String = "",
    @Serializable(with = LenientBoolSerializer::class)
    val open: Boolean = false,
    @Serializable(with = LenientLongSerializer::class)
    val last_seen: Long = 0,
    @Serializable(with = LenientBoolSerializer::class)
    val on: Boolean = false,
    val playing: DevicePlaying? = null,
    val command: CardCommand? = null,
)
