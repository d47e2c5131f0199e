/*
 * Serializable request body with a device's code and secret, plus optional model and app version.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so callers may leave them out.
 */
@Serializable
data class DeviceHelloRequest(
    val device_code: String,
    val secret: String,
    val model: String? = null,
    val app_version: String? = null,
)
