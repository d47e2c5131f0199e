package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Push в inbox устройства; [profile] необязателен. */
@Serializable
data class DeviceInboxPush(
    val profile: ConnectionProfile? = null,
)
