package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * One command for the device: `remove` (the line [username], login hash [h]), `add` ([profile])
 * or `reload`.
 */
@Serializable
data class DeviceCommand(
    @Serializable(with = LenientLongSerializer::class)
    val id: Long = 0,
    val kind: String = "",
    val username: String? = null,
    val h: String? = null,
    val profile: ConnectionProfile? = null,
)
