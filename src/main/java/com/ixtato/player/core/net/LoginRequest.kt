package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Account sign-in from this device; the device keys are those of [DeviceAuthRequest]. */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_code") val deviceCode: String,
    @SerialName("secret") val deviceSecret: String,
)
