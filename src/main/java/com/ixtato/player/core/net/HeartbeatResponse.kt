package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Reply to a heartbeat; nothing in it is read. */
@Serializable
data class HeartbeatResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
)
