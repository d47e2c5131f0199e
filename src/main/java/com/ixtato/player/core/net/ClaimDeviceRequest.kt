package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

// ---------------- Request/response bodies ----------------

@Serializable data class ClaimDeviceRequest(val device_code: String, val label: String? = null)
