package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Whether commands wait for the device, and the poll interval in seconds the server asks for. */
@Serializable
data class DevicePendingResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val pending: Boolean = false,
    @Serializable(with = LenientIntSerializer::class)
    val every: Int? = null,
)
