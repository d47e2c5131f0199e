package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account part of the handshake; auth 1 means the login is valid. */
@Serializable
data class UserInfo(
    @Serializable(with = LenientIntSerializer::class) val auth: Int = 0,
    val status: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)
