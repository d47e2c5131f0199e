package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** The device's current playback; missing fields fall back to their defaults. */
@Serializable
data class DevicePlaying(
    @Serializable(with = LenientLongSerializer::class) val session_id: Long = 0,
    val stream: String = "",
)
