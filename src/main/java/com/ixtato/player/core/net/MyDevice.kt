/*
 * Describes one device entry decoded with kotlinx.serialization, where id, started_at and
 * last_seen are read through LenientLongSerializer.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent from the input.
 */
@Serializable
data class MyDevice(
    @Serializable(with = LenientLongSerializer::class)
    val id: Long = 0,
    val ip: String = "",
    val device: String = "",
    val user_agent: String? = null,
    val source: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val started_at: Long = 0,
    @Serializable(with = LenientLongSerializer::class)
    val last_seen: Long = 0,
    val stream_name: String? = null
)
