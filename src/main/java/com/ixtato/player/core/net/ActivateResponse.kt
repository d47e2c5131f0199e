package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Reply to an activation code: the profile it unlocks, or an error. */
@Serializable
data class ActivateResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val profile: ConnectionProfile? = null,
    val error: String? = null,
)
