package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Activation request. The pairing code is the only required field; the
 * device may optionally send a human-readable label.
 */
@Serializable
data class ActivateRequest(
    val code: String,
    val device_label: String? = null,
)
