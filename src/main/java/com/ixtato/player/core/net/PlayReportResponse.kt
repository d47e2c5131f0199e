package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Reply to a play report. */
@Serializable
data class PlayReportResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
)
