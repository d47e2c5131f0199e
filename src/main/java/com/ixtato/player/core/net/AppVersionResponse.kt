package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** App version info response; boolean and numeric fields are decoded leniently. */
@Serializable
data class AppVersionResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    @Serializable(with = LenientIntSerializer::class)
    val version_code: Int = 0,
    val version_name: String = "",
    @Serializable(with = LenientLongSerializer::class)
    val size: Long = 0,
    val url: String = "",
    val sha256: String = "",
)
