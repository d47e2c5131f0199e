/*
 * Holds one serializable connection profile: display and host details, login credentials, service
 * URLs, and an optional expiry and brand.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys: absent strings become empty,
 * and absent expires_at or brand become null.
 */
@Serializable
data class ConnectionProfile(
    val label: String = "",
    val host: String = "",
    val xtream_base: String = "",
    val username: String = "",
    val password: String = "",
    val player_api_url: String = "",
    val m3u_url: String = "",
    val xmltv_url: String = "",
    val expires_at: String? = null,
    val brand: BrandDto? = null,
)
