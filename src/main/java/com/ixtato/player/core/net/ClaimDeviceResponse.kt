package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Reply to claiming this device for the signed-in account. */
@Serializable
data class ClaimDeviceResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val error: String? = null,
)
