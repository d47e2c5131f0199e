/*
 * Carries a device check-in payload; kotlinx.serialization uses each snake_case property name as
 * its key.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Only install_id has a default, so callers may leave it out.
 */
@Serializable
data class DeviceCheckinRequest(
    val device_code: String,
    val secret: String,
    val model: String?,
    val name: String?,
    val app_version: String,
    val platform: String,
    val lines: List<CheckinLine>,
    val done: List<Long>,
    /** Идентификатор инсталляции. */
    val install_id: String? = null,
)
