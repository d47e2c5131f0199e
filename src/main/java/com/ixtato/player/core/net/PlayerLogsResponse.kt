package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Reply to a log upload: the support id to quote, or an error. */
@Serializable
data class PlayerLogsResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val support_id: String? = null,
    val error: String? = null,
)
