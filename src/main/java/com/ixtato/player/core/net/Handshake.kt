package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `player_api.php` reply without an action: the account, the server and, from servers that
 * issue one, a signed reseller licence.
 */
@Serializable
data class Handshake(
    @SerialName("user_info") val userInfo: UserInfo? = null,
    @SerialName("server_info") val serverInfo: ServerInfo? = null,
    @SerialName("ixtato_licence") val ixtatoLicence: String? = null,
)
