package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** The popular-content ranking, best first. */
@Serializable
data class PopularResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val items: List<PopularItem?>? = null,
)
