package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** The device inbox: a pushed playlist or a message, either may be absent. */
@Serializable
data class DeviceInboxResponse(
    val push: DeviceInboxPush? = null,
    val message: String? = null,
)
