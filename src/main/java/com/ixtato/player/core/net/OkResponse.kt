package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** A reply that only says whether the call worked. */
@Serializable
data class OkResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
)
