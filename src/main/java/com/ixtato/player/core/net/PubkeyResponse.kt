package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** The panel's licence-signing public key (base64) and whether licences are enforced. */
@Serializable
data class PubkeyResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val public_key: String = "",
    @Serializable(with = LenientBoolSerializer::class)
    val enforced: Boolean = false,
)
