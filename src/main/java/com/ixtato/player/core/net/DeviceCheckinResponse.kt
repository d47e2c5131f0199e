/*
 * Models a check-in reply decoded by kotlinx.serialization, using custom serializers for ok, every
 * and pending_every.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take their defaults, so ok becomes false and the others null.
 */
@Serializable
data class DeviceCheckinResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val commands: List<DeviceCommand>? = null,
    @Serializable(with = LenientIntSerializer::class)
    val every: Int? = null,
    @Serializable(with = LenientIntSerializer::class)
    val pending_every: Int? = null,
)
