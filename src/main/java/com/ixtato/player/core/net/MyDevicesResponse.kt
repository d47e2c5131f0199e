/*
 * Holds a decoded device-list response; every field has a default, so a missing key decodes as
 * false, empty or zero.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

@Serializable
data class MyDevicesResponse(
    @Serializable(with = LenientBoolSerializer::class) val ok: Boolean = false,
    val devices: List<MyDevice> = emptyList(),
    @Serializable(with = LenientIntSerializer::class) val max_connections: Int = 0,
    val this_ip: String = "",
)
