/*
 * Pairs a device code with a secret as one serializable value.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the snake_case property names exactly.
 */
@Serializable
data class DeviceAuthRequest(
    val device_code: String,
    val secret: String,
)
