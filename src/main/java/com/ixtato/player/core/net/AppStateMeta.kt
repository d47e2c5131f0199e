package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** The server's current app-state revision for the line. */
@Serializable
data class AppStateMeta(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    @Serializable(with = LenientLongSerializer::class)
    val rev: Long = 0,
)
