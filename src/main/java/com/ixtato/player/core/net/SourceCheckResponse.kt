package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Result of checking a stream source.
 *
 * The two flags are read with [LenientBoolSerializer]. All fields are optional
 * and fall back to their defaults when missing.
 */
@Serializable
data class SourceCheckResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val ours: Boolean = false,
    val licence: String? = null,
    val reason: String? = null,
)
