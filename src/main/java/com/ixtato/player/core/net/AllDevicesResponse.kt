/*
 * Decodes the server's reply listing device cards, browser plays and old apps, plus flags and
 * limits, using lenient serializers for the boolean and numeric fields.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode to false, zero, an empty
 * list or null.
 */
@Serializable
data class AllDevicesResponse(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    val devices: List<DeviceCard> = emptyList(),
    val browsers: List<BrowserPlay> = emptyList(),
    val old_apps: List<OldApp> = emptyList(),
    @Serializable(with = LenientBoolSerializer::class)
    val can_add: Boolean = false,
    @Serializable(with = LenientBoolSerializer::class)
    val busy: Boolean = false,
    @Serializable(with = LenientLongSerializer::class)
    val this_device: Long = 0,
    @Serializable(with = LenientIntSerializer::class)
    val max_connections: Int = 0,
    val error: String? = null,
)
