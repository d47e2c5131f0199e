/*
 * Holds a decoded device sync reply; every property has a default, so keys missing from the input
 * decode without error.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Both booleans are decoded through LenientBoolSerializer rather than the built-in Boolean
 * serializer.
 */
@Serializable
data class DeviceSyncResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val claimed: Boolean = false,
    val device_code: String? = null,
    val message: String? = null,
    val token: String? = null,
    val sources: List<AccountSource>? = null,
    val error: String? = null,
)
